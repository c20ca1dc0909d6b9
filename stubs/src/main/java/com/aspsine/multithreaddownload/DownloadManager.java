// Stand-in for the downloader's manager: runs downloads on a pool sized by the configuration, keeps tasks by tag.
package com.aspsine.multithreaddownload;

import android.content.Context;

import com.aspsine.multithreaddownload.util.L;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Map<String, DownloadInfo> tasks = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "download");
                t.setDaemon(true);
                return t;
            });
    private volatile DownloadConfiguration config = new DownloadConfiguration();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, DownloadConfiguration config) {
        this.config = config;
        int n = Math.max(1, config.slots);
        if (n > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(n);
            pool.setCorePoolSize(n);
        } else {
            pool.setCorePoolSize(n);
            pool.setMaximumPoolSize(n);
        }
    }

    public File getDownloadDir() {
        return config.folder;
    }

    String cookie() {
        return config.cookie;
    }

    /** Starts the download; a tag already running is left alone, a paused or failed one resumes. */
    public void download(DownloadRequest request, String tag, CallBack callback) {
        DownloadInfo old = tasks.get(tag);
        if (old != null && !old.stopped()) {
            L.d("DownloadManager", "already running: " + tag);
            return;
        }
        DownloadInfo task = new DownloadInfo(this, tag, request, callback, old);
        tasks.put(tag, task);
        task.post(callback::onStarted);
        pool.execute(task);
    }

    public void pause(String tag) {
        DownloadInfo t = tasks.get(tag);
        if (t != null) {
            t.stop(DownloadInfo.PAUSE);
        }
    }

    /** Cancel; true when a live task took it (and will report it), false otherwise. */
    public boolean cancel(String tag) {
        DownloadInfo t = tasks.get(tag);
        return t != null && cancel(t);
    }

    private boolean cancel(DownloadInfo t) {
        if (t.stop(DownloadInfo.CANCEL)) {
            return true;
        }
        remove(t);
        t.file.delete();
        return false;
    }

    public void pauseAll() {
        for (DownloadInfo t : tasks.values()) {
            t.stop(DownloadInfo.PAUSE);
        }
    }

    public void cancelAll() {
        for (DownloadInfo t : tasks.values()) {
            cancel(t);
        }
    }

    public DownloadInfo getDownloadProgress(String tag) {
        return tasks.get(tag);
    }

    void remove(DownloadInfo t) {
        tasks.remove(t.tag, t);
    }
}
