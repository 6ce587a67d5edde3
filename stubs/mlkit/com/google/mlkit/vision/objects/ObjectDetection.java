/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects;

public final class ObjectDetection {
    private ObjectDetection() { }

    public static ObjectDetector getClient(ObjectDetectorOptionsBase options) {
        return new GridObjectDetector(options);
    }
}
