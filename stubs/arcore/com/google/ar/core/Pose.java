/* Stand-in for ARCore's com.google.ar.core.Pose (not served): a rigid transform, translation in metres and an x, y, z, w quaternion. */
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float[] getTranslation() { return translation.clone(); }
    public float[] getRotationQuaternion() { return rotation.clone(); }
}
