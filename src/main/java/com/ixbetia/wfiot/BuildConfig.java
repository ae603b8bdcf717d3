package com.ixbetia.wfiot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixbetia.wfiot.g";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SmartElfin";
  public static final int VERSION_CODE = 32223;
  public static final String VERSION_NAME = "3.22.23";
}
