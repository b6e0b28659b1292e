package com.rensavel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rensavel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "2.0.0";
  public static final String ADTRACE_APP_TOKEN = "ADTRACE_APP_TOKEN_PLACEHOLDER";
  public static final String ADTRACE_ENVIRONMENT = "production";
  public static final String WEBENGAGE_LICENSE_CODE = "WEBENGAGE_LICENSE_CODE_PLACEHOLDER";
  public static final boolean WEBENGAGE_DEBUG = false;
}
