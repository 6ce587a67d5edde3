/* Stand-in for ARCore's NotYetAvailableException (not served): an image the simulated device has not produced yet. Checked, as the activity's catch clauses expect. */
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException(String message) { super(message); }
}
