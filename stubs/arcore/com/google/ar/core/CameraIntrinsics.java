/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

public class CameraIntrinsics {
    public float[] getFocalLength() { return null; }
    public float[] getPrincipalPoint() { return null; }
    public int[] getImageDimensions() { return null; }
}
