package com.sollanor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
