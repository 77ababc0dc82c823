package net.renvezo.installoptimization;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.renvezo.installoptimization";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "0.1.44";
}
