package com.evrevia.actioncam;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
