package com.taltetix.pezplay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.taltetix.pezplay";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.0.8";
  public static final int VERSION_CODE = 9000068;
}
