/*
 * The SDK's values in the app's shared preferences.
 */
package com.soldevel.passport.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SP {
    /**
     * Renaming the file would leave every value stored under the old file unread.
     */
    private static final String NAME = "txwysdk";

    private static SharedPreferences prefs(Context ctx) {
        // The application context keeps the caller's Activity from being held by the preferences.
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String defValue) {
        return prefs(ctx).getString(key, defValue);
    }

    public static void putString(Context ctx, String key, String value) {
        // commit writes to disk before returning and blocks the caller; its result is ignored, so
        // a failed write goes unreported.
        prefs(ctx).edit().putString(key, value).commit();
    }

    /**
     * A key stored as a string makes getInt throw ClassCastException.
     */
    public static int getInt(Context ctx, String key, int defValue) {
        return prefs(ctx).getInt(key, defValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).commit();
    }
}
