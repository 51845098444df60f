package com.renvevex.lime;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.torvator.diversey";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 4019;
    public static final String VERSION_NAME = "14.0.0-1";
}
