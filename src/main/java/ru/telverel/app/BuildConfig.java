package ru.telverel.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.telverel.app.demo";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.3.2-demo";
    public static final int VERSION_CODE = 5;
    public static final String DEFAULT_UPDATE_CHANNEL = "https://updates.example/updates/android/demo/manifest.json";
}
