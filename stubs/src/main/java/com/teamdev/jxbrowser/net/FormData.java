/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.net;

import java.util.List;

public class FormData implements UploadData {
    private final List<Pair> data;

    public FormData(List<Pair> data) {
        this.data = data;
    }

    public List<Pair> data() {
        return data;
    }

    public static class Pair {
        private final String key;
        private final String value;

        public Pair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key() {
            return key;
        }

        public String value() {
            return value;
        }
    }
}
