package com.landaza.generic;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.landaza.generic";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /**
     * Whether the app has the orders tab and the order sync.
     */
    public static final boolean SUPPORT_MY_ORDER = true;
}
