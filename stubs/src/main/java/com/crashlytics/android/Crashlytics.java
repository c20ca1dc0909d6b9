// Stand-in for the Crashlytics kit (crash reporting can't be had here): writes what it gets to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, String.valueOf(email));
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, String.valueOf(identifier));
    }

    public static void setUserName(String name) {
        Log.v(TAG, String.valueOf(name));
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
    }
}
