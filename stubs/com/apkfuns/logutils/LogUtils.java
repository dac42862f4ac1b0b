/*
 * Stand-in for the LogUtils logging library (not served by Maven Central): only the calls the app makes,
 * written onto android.util.Log.
 */
package com.apkfuns.logutils;

import android.util.Log;

public final class LogUtils {
    private static final String TAG = "LogUtils";

    public static void d(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
