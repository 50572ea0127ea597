package com.elnolin.esp32robot;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.elnolin.esp32robot";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.4.19-phone-audio-dev";
    public static final int VERSION_CODE = 27;

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String UPDATE_CHECK_URL = "";
}
