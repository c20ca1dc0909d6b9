// Stand-in for the downloader's configuration: threads per download, parallel downloads, folder, cookie.
package com.aspsine.multithreaddownload;

import java.io.File;

public class DownloadConfiguration {
    int threads = 1;
    int slots = 1;
    File folder;
    String cookie;

    /** Threads per download; kept only, each download uses one connection. */
    public void setThreadNum(int threads) {
        this.threads = threads;
    }

    /** How many downloads run at once. */
    public void setMaxThreadNum(int slots) {
        this.slots = slots;
    }

    public void setDownloadDir(File folder) {
        this.folder = folder;
    }

    /** Sent as the Cookie header with every request. */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
