/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Network {
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    public <T> void set(Class<T> type, T callback) {
        callbacks.put(type, callback);
    }

    public void remove(Class<?> type) {
        callbacks.remove(type);
    }

    public <T> T get(Class<T> type) {
        return type.cast(callbacks.get(type));
    }
}
