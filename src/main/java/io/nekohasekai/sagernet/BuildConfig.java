package io.nekohasekai.sagernet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bestssr.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oss";
  public static final int VERSION_CODE = 70;
  public static final String VERSION_NAME = "2.1.0";
  public static final String PRE_VERSION_NAME = "";
}
