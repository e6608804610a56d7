package com.xiaomi.wallpaper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xiaomi.wallpaper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lenovo";
  public static final int VERSION_CODE = 180802;
  public static final String VERSION_NAME = "1.0.0";
}
