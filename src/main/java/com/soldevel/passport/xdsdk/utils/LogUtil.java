/*
 * The SDK's log lines, through android.util.Log.
 */
package com.soldevel.passport.xdsdk.utils;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
