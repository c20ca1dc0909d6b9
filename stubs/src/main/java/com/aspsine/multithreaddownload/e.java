// Stand-in for the downloader's request: title (file name), URL and target folder.
package com.aspsine.multithreaddownload;

import java.io.File;

public class e {
    final String url;
    final File file;

    private e(a_2 b) {
        url = b.url;
        file = new File(b.folder, new File(b.title.toString()).getName());
    }

    public static class a_2 {
        private CharSequence title;
        private String url;
        private File folder;

        public a_2 a(CharSequence title) {
            this.title = title;
            return this;
        }

        public a_2 a(String url) {
            this.url = url;
            return this;
        }

        public a_2 a(File folder) {
            this.folder = folder;
            return this;
        }

        public e a() {
            return new e(this);
        }
    }
}
