/* Stand-in for the designer runtime's startup properties: Java system properties. */
package com.teradyne.ds.properties;

public final class PropertyManager {
    private PropertyManager() {
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
