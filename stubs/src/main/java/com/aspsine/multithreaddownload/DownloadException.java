// Stand-in for the downloader's failure: a() is the failure text (server answer body or I/O message).
package com.aspsine.multithreaddownload;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public String a() {
        return getMessage();
    }
}
