package ru.garveto.next;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.garveto.messenger.next";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "next-0.1.26102921";
  public static final int VERSION_CODE = 26102921;
  public static final String API_ORIGIN = System.getProperty("garveto.origin", "https://api.example");
}
