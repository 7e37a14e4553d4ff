package com.welsarix.collect;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.welsarix.collect";
  public static final String BUILD_TYPE = "debug";
}
