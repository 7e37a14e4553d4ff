package com.welsarix.sqlite;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.welsarix.sqlite";
  public static final boolean DEBUG = true;
  public static final String BUILD_TYPE = "debug";
}
