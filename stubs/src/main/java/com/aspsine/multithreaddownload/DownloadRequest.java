// Stand-in for the downloader's request: title (file name), URL and target folder.
package com.aspsine.multithreaddownload;

import java.io.File;

public class DownloadRequest {
    final String url;
    final File file;

    private DownloadRequest(Builder b) {
        url = b.url;
        file = new File(b.folder, new File(b.title.toString()).getName());
    }

    public static class Builder {
        private CharSequence title;
        private String url;
        private File folder;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setUri(String url) {
            this.url = url;
            return this;
        }

        public Builder setFolder(File folder) {
            this.folder = folder;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
