// Stand-in for the ad SDK's logger: writes to android.util.Log under one tag.
package com.ixridor.sdk.network.utils;

public class Log {

    private static final String TAG = "AdSdk";

    public static void d(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        android.util.Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void debugError(String message) {
        e(message);
    }

    public static void debugError(boolean debug, String message) {
        if (debug) {
            e(message);
        }
    }

    public static void debugWarning(String message) {
        w(message);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void debugWarning() {
        w(new Throwable().getStackTrace()[1].getMethodName());
    }
}
