package com.mivatec.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mivatec.android.preview";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "0.1.47-preview";
  public static final String API_ORIGIN = System.getProperty("mivatec.api.origin", "https://www.readerapp.example");
  public static final String UPDATE_ORIGIN = System.getProperty("mivatec.update.origin", "https://www.vendor.example");
}
