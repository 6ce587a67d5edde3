/* Stand-in for ARCore's UnavailableException (not served): ARCore cannot be used on this device. Checked; the simulated device never throws it. */
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception { }
