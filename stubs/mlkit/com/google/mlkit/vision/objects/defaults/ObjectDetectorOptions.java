/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects.defaults;

import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

public class ObjectDetectorOptions extends ObjectDetectorOptionsBase {
    public static class Builder {
        public Builder setDetectorMode(int mode) { return this; }
        public Builder enableMultipleObjects() { return this; }
        public Builder enableClassification() { return this; }
        public ObjectDetectorOptions build() { return new ObjectDetectorOptions(); }
    }
}
