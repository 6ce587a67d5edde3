/* Stand-in for ARCore's com.google.ar.core.CameraIntrinsics (not served): pinhole intrinsics of one image size. */
package com.google.ar.core;

public class CameraIntrinsics {
    private final int width;
    private final int height;

    CameraIntrinsics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** fx, fy in pixels: the simulated lens has the same field of view at every image size. */
    public float[] getFocalLength() {
        float focal = width * SimulatedScene.FOCAL_PER_WIDTH;
        return new float[] {focal, focal};
    }

    public float[] getPrincipalPoint() { return new float[] {width / 2f, height / 2f}; }
    public int[] getImageDimensions() { return new int[] {width, height}; }
}
