package com.mivorio.dev245803.app667242;

/** The build flags Gradle would generate for this package; this build is a debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
