// Stand-in for the downloader's task and its info: one HTTP connection per download.
package com.aspsine.multithreaddownload;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into one file when run, and posts every callback to the main looper. stop()
 * moves a LIVE task to PAUSE or CANCEL, and the copy loop checks that state between reads. run()
 * then sets STOPPED and reports, in this order of precedence, a cancel (which deletes the file), a
 * pause, a failure or a completion. A task built from a previous one asks for the rest of the file
 * from its current length, and appends only if the server answers 206.
 */
public class DownloadInfo implements Runnable {
    static final int LIVE = 0, PAUSE = 1, CANCEL = 2, STOPPED = 3;

    final String tag;
    final File file;
    private final String url;
    private final DownloadManager manager;
    private final CallBack callback;
    private final boolean resume;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = LIVE;
    private volatile long finished;
    private volatile long length = -1;

    /** previous is the paused or failed task of the same tag, whose partial file is continued. */
    DownloadInfo(DownloadManager manager, String tag, DownloadRequest request, CallBack callback, DownloadInfo previous) {
        this.manager = manager;
        this.tag = tag;
        this.url = request.url;
        this.file = request.file;
        this.callback = callback;
        this.resume = previous != null;
        if (previous != null) {
            finished = previous.finished;
            length = previous.length;
        }
    }

    /** Percent done. */
    public int getProgress() {
        long l = length;
        return l > 0 ? (int) (finished * 100 / l) : 0;
    }

    /** Asks a live task to pause or cancel (a pending pause may still become a cancel). */
    synchronized boolean stop(int s) {
        if (state == LIVE || (state != STOPPED && s == CANCEL)) {
            state = s;
            return true;
        }
        return false;
    }

    synchronized boolean stopped() {
        return state == STOPPED;
    }

    private synchronized int state() {
        return state;
    }

    private synchronized int end() {
        int s = state;
        state = STOPPED;
        return s;
    }

    void post(Runnable r) {
        main.post(r);
    }

    @Override
    public void run() {
        DownloadException failure = null;
        try {
            if (state() == LIVE) {
                download();
            }
        } catch (DownloadException ex) {
            failure = ex;
        } catch (IOException ex) {
            failure = new DownloadException(ex.getMessage());
        }
        int s = end();
        if (s == CANCEL) {
            file.delete();
            manager.remove(this);
            post(callback::onDownloadCanceled);
        } else if (s == PAUSE) {
            post(callback::onDownloadPaused);
        } else if (failure != null) {
            final DownloadException f = failure;
            post(() -> callback.onFailed(f));
        } else {
            manager.remove(this);
            post(callback::onCompleted);
        }
    }

    private void download() throws IOException, DownloadException {
        post(callback::onConnecting);
        long start = resume ? file.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (manager.cookie() != null) {
                conn.setRequestProperty("Cookie", manager.cookie());
            }
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                String text = read(conn.getErrorStream());
                throw new DownloadException(text.isEmpty() ? "HTTP " + code : text);
            }
            if (code != 206) {
                start = 0;
            }
            final boolean ranges = code == 206 || "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"));
            long size = conn.getContentLengthLong();
            final long total = size < 0 ? -1 : start + size;
            length = total;
            finished = start;
            post(() -> callback.onConnected(total, ranges));
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, start > 0)) {
                byte[] buf = new byte[8192];
                int n;
                int posted = -1;
                while (state() == LIVE && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    finished += n;
                    final int p = getProgress();
                    if (p != posted || total < 0) {
                        posted = p;
                        final long f = finished;
                        post(() -> callback.onProgress(f, total, p));
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
