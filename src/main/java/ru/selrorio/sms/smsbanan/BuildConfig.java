package ru.selrorio.sms.smsbanan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.selrorio.sms.smsbanan";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.50";
  public static final int VERSION_CODE = 50;
}
