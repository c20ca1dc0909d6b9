// Stand-in for the downloader's logger: writes to the Android log.
package com.aspsine.multithreaddownload.d;

import android.util.Log;

public class b_2 {
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
