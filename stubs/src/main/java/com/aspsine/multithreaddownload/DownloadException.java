// Stand-in for the downloader's failure: getErrorMessage() is the failure text (server answer body or I/O message).
package com.aspsine.multithreaddownload;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
