package com.solmeno.questvision;

/** Hand-kept in place of the Android build's generated class, as in a debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;

    private BuildConfig() { }
}
