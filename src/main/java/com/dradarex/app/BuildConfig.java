package com.dradarex.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dradarex.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String TURNSTILE_SITE_KEY = "YOUR_TURNSTILE_SITE_KEY";
    public static final String BASE_URL = "https://app.example";
    public static final String PLAY_INTEGRITY_PROJECT_NUMBER = "123456789012";
    public static final String BOT_USERNAME = "sample_helper";
}
