/* Stand-in for the host application's listener registry: publishes to listeners by priority, highest first. */
package com.beltefen.indiaes.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class PriorityListenerRegistry<L, E> {

    private static final int DEFAULT_PRIORITY = 0;

    private final List<Entry<L>> listeners = new ArrayList<>();

    private static final class Entry<L> {
        final L listener;
        final int priority;

        Entry(L listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }

    public void add(L listener) {
        add(listener, DEFAULT_PRIORITY);
    }

    public synchronized void add(L listener, int priority) {
        listeners.add(new Entry<>(listener, priority));
        listeners.sort(Comparator.comparingInt((Entry<L> e) -> e.priority).reversed());
    }

    public synchronized void remove(L listener) {
        listeners.removeIf(e -> e.listener == listener);
    }

    /** Hands the event to each listener in turn until one returns true. */
    public void publish(E event) {
        List<Entry<L>> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Entry<L> e : copy) {
            if (forEach(e.listener, event)) {
                return;
            }
        }
    }

    protected abstract boolean forEach(L listener, E event);
}
