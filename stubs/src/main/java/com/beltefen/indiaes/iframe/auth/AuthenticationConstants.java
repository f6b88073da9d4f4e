/* Stand-in for the host application: reads comma-separated authentication settings. */
package com.beltefen.indiaes.iframe.auth;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;

public final class AuthenticationConstants {
    private AuthenticationConstants() {
    }

    public static String[] getConfigSetting(String key, String[] defaultValue) {
        try {
            String value = IntegrationFrameManager.getSettingsService().getSystemSetting(key);
            return value == null ? defaultValue : value.split(",");
        } catch (ServiceNotFoundException e) {
            return defaultValue;
        }
    }
}
