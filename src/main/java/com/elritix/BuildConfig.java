package com.elritix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
