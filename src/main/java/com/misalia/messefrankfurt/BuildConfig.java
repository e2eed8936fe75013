package com.misalia.messefrankfurt;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.messefrankfurt.navigator.apparelsourcing";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "apparel";
    public static final int VERSION_CODE = 1524;
    public static final String VERSION_NAME = "4.6.1.1524";
    public static final long TIMESTAMP = 1580288987940L;
    public static final String SERVER_TYPE = "store";
}
