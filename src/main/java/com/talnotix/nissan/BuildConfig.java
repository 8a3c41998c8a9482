package com.talnotix.nissan;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
