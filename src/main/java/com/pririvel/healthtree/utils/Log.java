package com.pririvel.healthtree.utils;

/**
 * Thin wrapper over android.util.Log. The one-argument forms log under the app's own tag.
 * A null message is logged as "null" instead of failing, since callers often pass
 * exception messages straight through.
 */
public class Log {

    private static final String TAG = "HealthTree";

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    /**
     * The caller's tag is passed through, so these lines are not under HealthTree.
     */
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }
}
