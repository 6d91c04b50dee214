package com.renneza.microguard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.renneza.microguardfree";
    public static final String BUILD_TYPE = "google";
    public static final String VERSION_NAME = "6.5";
    public static final int VERSION_CODE = 6500;
    public static final boolean GOOGLEPLAY = true;
}
