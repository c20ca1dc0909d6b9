// Stand-in for the downloader's configuration: threads per download, parallel downloads, folder, cookie.
package com.aspsine.multithreaddownload;

import java.io.File;

public class b_2 {
    int threads = 1;
    int slots = 1;
    File folder;
    String cookie;

    /** Threads per download; kept only, each download uses one connection. */
    public void a(int threads) {
        this.threads = threads;
    }

    /** How many downloads run at once. */
    public void b(int slots) {
        this.slots = slots;
    }

    public void a(File folder) {
        this.folder = folder;
    }

    /** Sent as the Cookie header with every request. */
    public void a(String cookie) {
        this.cookie = cookie;
    }
}
