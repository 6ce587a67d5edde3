/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

import java.util.List;

public class DetectedObject {
    public static class Label {
        public String getText() { return ""; }
        public float getConfidence() { return 0f; }
        public int getIndex() { return 0; }
    }

    public Rect getBoundingBox() { return new Rect(); }
    public Integer getTrackingId() { return null; }
    public List<Label> getLabels() { return java.util.Collections.emptyList(); }
}
