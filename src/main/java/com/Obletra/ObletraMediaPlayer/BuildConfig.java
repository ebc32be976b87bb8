package com.Obletra.ObletraMediaPlayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.Obletra.ObletraMediaPlayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "obletra";
  public static final int VERSION_CODE = 142;
  public static final String VERSION_NAME = "1.6.2.142";
}
