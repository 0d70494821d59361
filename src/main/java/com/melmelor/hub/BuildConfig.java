package com.melmelor.hub;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melmelor.hub";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.7";
  public static final int VERSION_CODE = 9;
  // -Dmelmelor.server=http://127.0.0.1:PORT points every server address at that server instead.
  public static final String SERVER = System.getProperty("melmelor.server", "https://203.0.113.10");
  public static final String CATALOG_URL = SERVER + "/melmelor/catalog.json";
  public static final String WEBSITE_URL = SERVER + "/melmelor/";
}
