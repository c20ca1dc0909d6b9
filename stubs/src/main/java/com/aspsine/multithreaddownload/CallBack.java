// Stand-in for the downloader's callback; every method is called on the main thread.
package com.aspsine.multithreaddownload;

public interface CallBack {
    /** Queued. */
    void onStarted();

    void onConnecting();

    /** Connected: total size (-1 if unknown) and whether the server serves ranges. */
    void onConnected(long total, boolean isRangeSupport);

    void onProgress(long finished, long total, int progress);

    void onCompleted();

    void onDownloadPaused();

    void onDownloadCanceled();

    void onFailed(DownloadException e);
}
