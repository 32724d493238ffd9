package com.norlalor.family;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.norlalor.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodDirect";
  public static final int VERSION_CODE = 10002000;
  public static final String VERSION_NAME = "1.0.2";
  public static final String CHANNEL = "direct";
  public static final String FLAVOR_env = "prod";
  public static final String FLAVOR_store = "direct";
  public static final String STORE_RSA_PUBLIC_KEY = "";
}
