/* Stand-in for ARCore's com.google.ar.core.Config (not served): the session settings the simulated device reads. */
package com.google.ar.core;

public class Config {
    public enum DepthMode { DISABLED, RAW_DEPTH_ONLY }
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    DepthMode depthMode = DepthMode.DISABLED;

    public Config(Session session) { }
    public Config setDepthMode(DepthMode mode) { depthMode = mode; return this; }
    /** The simulated update() never waits for the camera, so both modes act alike. */
    public Config setUpdateMode(UpdateMode mode) { return this; }
}
