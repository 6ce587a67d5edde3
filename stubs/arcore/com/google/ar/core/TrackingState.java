/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
