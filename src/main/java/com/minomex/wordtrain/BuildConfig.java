package com.minomex.wordtrain;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
