package com.talrelio.iwowmicroscopio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
