/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

public class Pose {
    public float[] getTranslation() { return null; }
    public float[] getRotationQuaternion() { return null; }
}
