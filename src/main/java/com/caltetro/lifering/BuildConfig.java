package com.caltetro.lifering;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltetro.lifering";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 8914;
  public static final String VERSION_NAME = "1.7.4";
  public static final String SR09_APP_ID = "YOUR_SR09_APP_ID";
  public static final String SR09_VID = "000001001101";
  public static final String SR09_SECRET = "YOUR_SR09_SECRET";
  public static final boolean SR09_USES_DEMO_CREDENTIALS = true;
}
