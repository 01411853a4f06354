/*
 * Stand-in for SafeDK's Logger, which no registry serves: writes the message to android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private static final String TAG = "SafeDK";

    private Logger() {}

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
