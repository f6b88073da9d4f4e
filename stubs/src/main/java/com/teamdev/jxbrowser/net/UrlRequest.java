/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.net;

public class UrlRequest {
    private final String url;
    private final String method;

    public UrlRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }
}
