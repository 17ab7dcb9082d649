package com.torvenix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvenix.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.16.4";
  public static final int VERSION_CODE = 29;
}
