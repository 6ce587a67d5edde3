/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException() { }
    public NotYetAvailableException(String message) { super(message); }
}
