package com.dalmeria.inevent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalmeria.rakuten";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rakutenFlavor";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "3.1.3p2";
}
