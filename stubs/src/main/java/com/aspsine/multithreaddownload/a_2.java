// Stand-in for the downloader's callback; every method is called on the main thread.
package com.aspsine.multithreaddownload;

public interface a_2 {
    /** Started (queued). */
    void a();

    void b();

    /** Connected: total size (-1 if unknown) and whether the server serves ranges. */
    void a(long total, boolean rangeSupport);

    void a(long finished, long length, int percent);

    /** Completed. */
    void c();

    /** Paused. */
    void d();

    /** Cancelled. */
    void e();

    void a(DownloadException e);
}
