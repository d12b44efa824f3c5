package com.milelio.jsjp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
