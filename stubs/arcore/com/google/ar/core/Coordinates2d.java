/* Stand-in for ARCore's com.google.ar.core.Coordinates2d (not served): the two spaces Frame.transformCoordinates2d maps between. */
package com.google.ar.core;

public enum Coordinates2d {
    /** x and y from -1 to 1 across the view, y up. */
    OPENGL_NORMALIZED_DEVICE_COORDINATES,
    /** u and v from 0 to 1 across the camera texture, (0, 0) at its top left. */
    TEXTURE_NORMALIZED
}
