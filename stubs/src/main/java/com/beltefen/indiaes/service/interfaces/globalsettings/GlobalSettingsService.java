/* Stand-in for the host application's global settings: system settings from a Properties object. */
package com.beltefen.indiaes.service.interfaces.globalsettings;

import java.util.Properties;

public class GlobalSettingsService {
    private final Properties settings;

    public GlobalSettingsService(Properties settings) {
        this.settings = settings;
    }

    public String getSystemSetting(String key) {
        return settings.getProperty(key);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = settings.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public Properties getSystemPropertiesFilteredOnPrefix(String prefix) {
        Properties result = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                result.setProperty(key, settings.getProperty(key));
            }
        }
        return result;
    }
}
