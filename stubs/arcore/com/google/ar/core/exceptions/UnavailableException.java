/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
    public UnavailableException() { }
    public UnavailableException(String message) { super(message); }
}
