package com.garrivia.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.garrivia.vpn";
    public static final String VERSION_NAME = "1.6.17";
    public static final int VERSION_CODE = 44;
}
