package com.norvidor.ble.fastcon.light;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qmsmartcloud.ble.light";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.8.v2.f969f52";
  public static final int VERSION_CODE = 250;
}
