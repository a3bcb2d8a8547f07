package com.quavitra.multichannel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.multichannel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jm";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.0";
}
