/* Stand-in for the designer runtime's user options, kept in java.util.prefs under the owner class. */
package com.teradyne.ds.properties;

import java.util.prefs.Preferences;

public final class UserPreferences {
    private UserPreferences() {
    }

    public static String getStringOption(Class<?> owner, String key, String defaultValue) {
        return key == null ? defaultValue : Preferences.userNodeForPackage(owner).node(owner.getSimpleName()).get(key, defaultValue);
    }
}
