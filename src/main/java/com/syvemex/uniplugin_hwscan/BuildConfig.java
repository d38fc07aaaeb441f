package com.syvemex.uniplugin_hwscan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.syvemex.uniplugin_hwscan";
  public static final String BUILD_TYPE = "release";
}
