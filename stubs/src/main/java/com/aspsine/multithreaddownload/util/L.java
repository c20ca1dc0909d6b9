// Stand-in for the downloader's logger: writes to the Android log.
package com.aspsine.multithreaddownload.util;

import android.util.Log;

public class L {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
