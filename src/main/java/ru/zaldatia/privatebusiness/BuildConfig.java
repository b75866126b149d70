package ru.zaldatia.privatebusiness;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zaldatia.privatebusiness";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 1215;
  public static final String VERSION_NAME = "1.3.117";
}
