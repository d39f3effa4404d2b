package com.mitero.midgt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitero.midgt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11804;
  public static final String VERSION_NAME = "1.18.4";
}
