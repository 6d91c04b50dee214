package com.renneza.recyclerviewfastscroll;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.renneza.recyclerviewfastscroll";
  public static final String BUILD_TYPE = "server";
  public static final boolean DEBUG = false;
  public static final boolean GOOGLEPLAY = false;
  public static final boolean AMAZON = false;
}
