/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects;

/** The detector's settings: mode, one or several objects, labels or none. */
public abstract class ObjectDetectorOptionsBase {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    final int detectorMode;
    final boolean multipleObjects;
    final boolean classification;

    protected ObjectDetectorOptionsBase(int detectorMode, boolean multipleObjects,
                                        boolean classification) {
        this.detectorMode = detectorMode;
        this.multipleObjects = multipleObjects;
        this.classification = classification;
    }
}
