/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

public class Frame {
    public Camera getCamera() { return null; }
    public Image acquireRawDepthImage16Bits() throws NotYetAvailableException { return null; }
    public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException { return null; }
    public Image acquireCameraImage() throws NotYetAvailableException { return null; }
}
