/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

public class Camera {
    public TrackingState getTrackingState() { return TrackingState.PAUSED; }
    public CameraIntrinsics getImageIntrinsics() { return null; }
    public CameraIntrinsics getTextureIntrinsics() { return null; }
    public Pose getPose() { return null; }
}
