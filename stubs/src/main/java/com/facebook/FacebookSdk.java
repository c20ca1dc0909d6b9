// Stand-in for the Facebook SDK's initialisation (sign-in service can't be had here): only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "initialized");
    }
}
