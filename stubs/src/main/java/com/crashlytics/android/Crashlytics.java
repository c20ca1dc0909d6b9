// Stand-in for the Crashlytics kit (crash reporting can't be had here): writes what it gets to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /** Log line. */
    public static void a(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** Key and value. */
    public static void a(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }

    /** Debug line. */
    public static void b(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** Info line. */
    public static void c(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** Verbose line. */
    public static void d(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
    }
}
