package com.dalvetec.mobileapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvetec.mobileapp";
  public static final String BUILD_TYPE = "release";
  public static final String SENTRY_ENVIRONMENT = "production";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 2100002801;
  public static final String VERSION_NAME = "3.8.55";
}
