package com.sec.android.mimage.gear360editor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sec.android.mimage.gear360editor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beyond";
  public static final int VERSION_CODE = 0;
  public static final String VERSION_NAME = "1.1";
  public static final boolean HANDLE_PUNCH_HOLE = true;
}
