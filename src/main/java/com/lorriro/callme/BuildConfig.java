package com.lorriro.callme;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lorriro.callme.r800";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "robot800";
    public static final int VERSION_CODE = 26082019;
    public static final String VERSION_NAME = "1.0.178-r800";
}
