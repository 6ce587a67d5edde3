/* Stand-in for ARCore's CameraNotAvailableException (not served): the camera could not be opened. Checked; the simulated device never throws it. */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception { }
