/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

public class Session {
    public Session(Context context) throws UnavailableException { }
    public boolean isDepthModeSupported(Config.DepthMode mode) { return false; }
    public void configure(Config config) { }
    public void resume() throws CameraNotAvailableException { }
    public void pause() { }
    public void close() { }
    public void setCameraTextureName(int textureId) { }
    public void setDisplayGeometry(int rotation, int width, int height) { }
    public Frame update() throws CameraNotAvailableException { return null; }
}
