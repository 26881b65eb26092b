package com.draritro.birdy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.draritro.birdy";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.1.0";
    public static final int VERSION_CODE = 6;
    public static final boolean DEBUG_OPTIONS_ENABLED = false;
}
