package com.solvivia.damchannel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.damchannelapp.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "1.5.5";
  public static final String API_BASE = "https://app.karaoke-service.example/api/v1/";
  public static final boolean DEBUG_LOG = false;
}
