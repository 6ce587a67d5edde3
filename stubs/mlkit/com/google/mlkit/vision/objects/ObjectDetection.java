/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects;

import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public final class ObjectDetection {
    private ObjectDetection() { }

    public static ObjectDetector getClient(ObjectDetectorOptionsBase options) {
        return new ObjectDetector() {
            @Override public com.google.android.gms.tasks.Task<java.util.List<DetectedObject>> process(
                    com.google.mlkit.vision.common.InputImage image) {
                return Tasks.forResult(Collections.emptyList());
            }

            @Override public void close() { }
        };
    }
}
