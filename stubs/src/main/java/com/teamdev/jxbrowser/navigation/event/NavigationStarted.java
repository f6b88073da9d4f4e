/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

public class NavigationStarted {
    private final String url;
    private final Navigation navigation;

    public NavigationStarted(String url, Navigation navigation) {
        this.url = url;
        this.navigation = navigation;
    }

    public String url() {
        return url;
    }

    public Navigation navigation() {
        return navigation;
    }
}
