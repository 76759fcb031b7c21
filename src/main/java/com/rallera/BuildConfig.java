package com.rallera;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
