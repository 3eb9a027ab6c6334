package com.ru426.android.smart_url_lite;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
