package com.torvotec.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvotec.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "1.1.36";
  public static final String MYRT_WALLET_API_BASE_URL = "https://api.wallet.example";
  public static final String MYRT_WALLET_GOOGLE_ANDROID_CLIENT_ID = "YOUR_GOOGLE_ANDROID_CLIENT_ID.apps.googleusercontent.com";
  public static final String MYRT_WALLET_GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String MYRT_WALLET_OTA_BASE_URL = "https://ota.wallet.example/";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
