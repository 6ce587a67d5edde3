/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects.defaults;

import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

public class ObjectDetectorOptions extends ObjectDetectorOptionsBase {
    private ObjectDetectorOptions(int mode, boolean multiple, boolean classification) {
        super(mode, multiple, classification);
    }

    /** Defaults: stream mode, only the most prominent object, no labels. */
    public static class Builder {
        private int mode = STREAM_MODE;
        private boolean multiple;
        private boolean classification;

        public Builder setDetectorMode(int mode) { this.mode = mode; return this; }
        public Builder enableMultipleObjects() { multiple = true; return this; }
        public Builder enableClassification() { classification = true; return this; }
        public ObjectDetectorOptions build() {
            return new ObjectDetectorOptions(mode, multiple, classification);
        }
    }
}
