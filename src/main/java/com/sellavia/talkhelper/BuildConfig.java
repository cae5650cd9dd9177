package com.sellavia.talkhelper;

/**
 * Build-variant constants: application id, build type, debug flag and version info.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sellavia.talkhelper";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.1.4";
    public static final int VERSION_CODE = 5;
}
