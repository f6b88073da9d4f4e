/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.navigation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Navigation {
    private final List<Object[]> observers = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    /**
     * Unlike JxBrowser, returns no Subscription, so an added observer can never be removed.
     */
    public <E> void on(Class<E> type, Consumer<E> observer) {
        observers.add(new Object[] { type, observer });
    }

    @SuppressWarnings("unchecked")
    public void fire(Object event) {
        for (Object[] o : observers) {
            if (((Class<?>) o[0]).isInstance(event)) {
                ((Consumer<Object>) o[1]).accept(event);
            }
        }
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void start() {
        stopped = false;
    }
}
