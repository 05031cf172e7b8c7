package net.garsavan.dubois.roboforest;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
