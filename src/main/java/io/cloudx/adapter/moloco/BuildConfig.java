package io.cloudx.adapter.moloco;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.moloco";

  public static final int MINIMUM_SDK_VERSION_CODE = 4002000;

  public static final String MINIMUM_SDK_VERSION_NAME = "4.2.0";

  public static final String MOLOCO_SDK_VERSION_NAME = "4.13.0";

  public static final boolean DEBUG = false;

  public static final String ADAPTER_VERSION_NAME = "4.13.0.1";

  public static final String BUILD_TYPE = "release";
}
