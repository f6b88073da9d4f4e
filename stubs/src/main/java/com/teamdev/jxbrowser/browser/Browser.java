/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.navigation.Navigation;

public class Browser {
    private final Engine engine = new Engine();
    private final Navigation navigation = new Navigation();
    private volatile boolean closed;

    public Engine engine() {
        return engine;
    }

    public Navigation navigation() {
        return navigation;
    }

    public void close() {
        closed = true;
        navigation.stop();
    }

    public boolean isClosed() {
        return closed;
    }
}
