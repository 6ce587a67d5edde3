/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

import java.util.List;

/** One object found in an image: its box in image pixels, tracking id (stream mode) and labels. */
public class DetectedObject {
    /** A coarse class: "person" (tall shape) or "object". */
    public static class Label {
        private final String text;
        private final float confidence;

        Label(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }

        public String getText() { return text; }
        public float getConfidence() { return confidence; }
    }

    private final Rect boundingBox;
    private final Integer trackingId;
    private final List<Label> labels;

    DetectedObject(Rect boundingBox, Integer trackingId, List<Label> labels) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.labels = labels;
    }

    public Rect getBoundingBox() { return boundingBox; }
    public Integer getTrackingId() { return trackingId; }
    public List<Label> getLabels() { return labels; }
}
