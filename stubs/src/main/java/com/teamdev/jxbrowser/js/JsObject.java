/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.js;

import java.util.HashMap;
import java.util.Map;

public class JsObject {
    private final Map<String, Object> properties = new HashMap<>();

    public JsObject(Map<String, Object> properties) {
        this.properties.putAll(properties);
    }

    public boolean removeProperty(String name) {
        return properties.remove(name) != null;
    }
}
