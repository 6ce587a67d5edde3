/* Stand-in for ARCore's com.google.ar.core.Camera (not served): the simulated camera of one frame. */
package com.google.ar.core;

public class Camera {
    private final Pose pose;
    private final TrackingState trackingState;

    Camera(Pose pose, TrackingState trackingState) {
        this.pose = pose;
        this.trackingState = trackingState;
    }

    public TrackingState getTrackingState() { return trackingState; }
    /** Intrinsics of the CPU image that Frame.acquireCameraImage gives. */
    public CameraIntrinsics getImageIntrinsics() {
        return new CameraIntrinsics(SimulatedScene.IMAGE_WIDTH, SimulatedScene.IMAGE_HEIGHT);
    }
    /** Intrinsics of the GPU camera texture. */
    public CameraIntrinsics getTextureIntrinsics() {
        return new CameraIntrinsics(SimulatedScene.TEXTURE_WIDTH, SimulatedScene.TEXTURE_HEIGHT);
    }
    /** World from camera; the camera looks along its -z, y up. */
    public Pose getPose() { return pose; }
}
