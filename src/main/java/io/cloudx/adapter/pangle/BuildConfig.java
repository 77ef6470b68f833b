package io.cloudx.adapter.pangle;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.pangle";

  public static final int MINIMUM_SDK_VERSION_CODE = 4003000;

  public static final String MINIMUM_SDK_VERSION_NAME = "4.3.0";

  public static final String PANGLE_SDK_VERSION_NAME = "8.3.0.4";

  public static final boolean DEBUG = false;

  public static final String ADAPTER_VERSION_NAME = "8.3.0.4.1";

  public static final String BUILD_TYPE = "release";
}
