package com.renneza.deepdetective;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renneza.deepdetective";
  public static final String BUILD_TYPE = "google";
  public static final boolean GOOGLEPLAY = true;
}
