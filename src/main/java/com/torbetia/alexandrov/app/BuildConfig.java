package com.torbetia.alexandrov.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.newpostap.bk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NewPostap";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "2.7.3";
}
