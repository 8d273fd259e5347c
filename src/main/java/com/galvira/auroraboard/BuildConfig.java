package com.galvira.auroraboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galvira.kilterboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kilterBoard";
  public static final int VERSION_CODE = 92;
  public static final String VERSION_NAME = "2.9.0";
}
