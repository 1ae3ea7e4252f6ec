package com.galvanor.puente;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvanor.puente";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "completa";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.7.0";
  public static final boolean CONTROL = true;
}
