package com.melvarex.cerveaupsycho;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvarex.cerveaupsycho";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 269;
  public static final String VERSION_NAME = "5.8.5";
}
