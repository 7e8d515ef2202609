package com.bradania.respond;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradania.respond";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final boolean SIDELOAD = true;
  public static final boolean OBSERVABILITY_DEBUG = false;
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final String TELEMETRYDECK_APP_ID = "YOUR_TELEMETRYDECK_APP_ID";
}
