/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

public class Config {
    public enum DepthMode { DISABLED, RAW_DEPTH_ONLY }
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    public Config(Session session) { }
    public Config setDepthMode(DepthMode mode) { return this; }
    public Config setUpdateMode(UpdateMode mode) { return this; }
}
