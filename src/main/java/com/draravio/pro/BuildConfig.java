package com.draravio.pro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draravio.pro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10002;
  public static final String VERSION_NAME = "1.0.2";
  public static final String SITE_URL = "https://app-site.example";
}
