/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.navigation.event;

public class NavigationFinished {
    private final String url;
    private final boolean errorPage;

    public NavigationFinished(String url, boolean errorPage) {
        this.url = url;
        this.errorPage = errorPage;
    }

    public String url() {
        return url;
    }

    public boolean isErrorPage() {
        return errorPage;
    }
}
