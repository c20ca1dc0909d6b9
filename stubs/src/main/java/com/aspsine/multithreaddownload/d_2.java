// Stand-in for the downloader's manager: runs downloads on a pool sized by the configuration, keeps tasks by tag.
package com.aspsine.multithreaddownload;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    private final Map<String, c_2> tasks = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "download");
                t.setDaemon(true);
                return t;
            });
    private volatile b_2 config = new b_2();

    public static d_2 a() {
        return INSTANCE;
    }

    public void a(Context context, b_2 config) {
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

    public File e() {
        return config.folder;
    }

    String cookie() {
        return config.cookie;
    }

    /** Starts the download; a tag already running is left alone, a paused or failed one resumes. */
    public void a(e request, String tag, a_2 callback) {
        c_2 old = tasks.get(tag);
        if (old != null && !old.stopped()) {
            com.aspsine.multithreaddownload.d.b_2.a("d_2", "already running: " + tag);
            return;
        }
        c_2 task = new c_2(this, tag, request, callback, old);
        tasks.put(tag, task);
        task.post(callback::a);
        pool.execute(task);
    }

    /** Pause. */
    public void a(String tag) {
        c_2 t = tasks.get(tag);
        if (t != null) {
            t.stop(c_2.PAUSE);
        }
    }

    /** Cancel; true when a live task took it (and will report it), false otherwise. */
    public boolean b(String tag) {
        c_2 t = tasks.get(tag);
        return t != null && cancel(t);
    }

    private boolean cancel(c_2 t) {
        if (t.stop(c_2.CANCEL)) {
            return true;
        }
        remove(t);
        t.file.delete();
        return false;
    }

    /** Pause all. */
    public void b() {
        for (c_2 t : tasks.values()) {
            t.stop(c_2.PAUSE);
        }
    }

    /** Cancel all. */
    public void c() {
        for (c_2 t : tasks.values()) {
            cancel(t);
        }
    }

    public c_2 d(String tag) {
        return tasks.get(tag);
    }

    void remove(c_2 t) {
        tasks.remove(t.tag, t);
    }
}
