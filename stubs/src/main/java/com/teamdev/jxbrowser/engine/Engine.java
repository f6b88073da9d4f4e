/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.net.Network;

public class Engine {
    private final Network network = new Network();
    private final CookieStore cookieStore = new CookieStore();

    public Network network() {
        return network;
    }

    public CookieStore cookieStore() {
        return cookieStore;
    }
}
