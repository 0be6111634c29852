package com.lorvanor.kuroko;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvanor.kuroko";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 308;
  public static final String VERSION_NAME = "302";
}
