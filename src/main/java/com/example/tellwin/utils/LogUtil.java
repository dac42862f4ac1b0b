/*
 * Writes error-level log lines under the single tag "TellWin".
 */
package com.example.tellwin.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "TellWin";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
