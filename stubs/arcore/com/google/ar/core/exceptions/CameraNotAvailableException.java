/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException() { }
    public CameraNotAvailableException(String message) { super(message); }
}
