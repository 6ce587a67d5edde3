/*
 * Stand-in for ARCore's com.google.ar.core.Session (not served): a simulated device with raw depth.
 * From resume() on, the camera walks round an object about 1 m ahead at SimulatedScene's pace on the
 * system clock; tracking starts with the fourth frame after each resume.
 */
package com.google.ar.core;

import android.content.Context;
import android.os.SystemClock;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

public class Session {
    private static final int FRAMES_BEFORE_TRACKING = 3;

    private Config.DepthMode depthMode = Config.DepthMode.DISABLED;
    private boolean resumed;
    private long startedAt = -1L;
    private int framesSinceResume;
    private int displayRotation;
    private int viewWidth = 1;
    private int viewHeight = 1;
    private boolean geometryChanged = true;

    public Session(Context context) throws UnavailableException { }

    public boolean isDepthModeSupported(Config.DepthMode mode) { return true; }

    public void configure(Config config) { depthMode = config.depthMode; }

    public void resume() throws CameraNotAvailableException {
        if (startedAt < 0) startedAt = SystemClock.elapsedRealtimeNanos();
        framesSinceResume = 0;
        resumed = true;
    }

    public void pause() { resumed = false; }

    public void close() { resumed = false; }

    /** The simulated camera draws into no GL texture, so the name is not needed. */
    public void setCameraTextureName(int textureId) { }

    public void setDisplayGeometry(int rotation, int width, int height) {
        if (rotation == displayRotation && width == viewWidth && height == viewHeight) return;
        displayRotation = rotation;
        viewWidth = width;
        viewHeight = height;
        geometryChanged = true;
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) throw new IllegalStateException("Session is not resumed");
        long now = SystemClock.elapsedRealtimeNanos();
        double yaw = SimulatedScene.YAW_PER_SECOND * (now - startedAt) / 1e9;
        boolean tracking = ++framesSinceResume > FRAMES_BEFORE_TRACKING;
        Frame frame = new Frame(now, yaw, tracking, depthMode == Config.DepthMode.RAW_DEPTH_ONLY,
                displayRotation, viewWidth, viewHeight, geometryChanged);
        geometryChanged = false;
        return frame;
    }
}
