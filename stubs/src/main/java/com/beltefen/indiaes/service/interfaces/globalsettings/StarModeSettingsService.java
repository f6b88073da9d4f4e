/* Stand-in for the host application: server configs parsed from system.network.application.<id> URLs. */
package com.beltefen.indiaes.service.interfaces.globalsettings;

import java.net.URI;

public class StarModeSettingsService {
    private final GlobalSettingsService gss;

    public StarModeSettingsService(GlobalSettingsService gss) {
        this.gss = gss;
    }

    public ServerConfig getServerConfig(int applicationId) {
        URI uri = URI.create(gss.getSystemSetting("system.network.application." + applicationId));
        return new ServerConfig("https".equals(uri.getScheme()), uri.getHost(),
                uri.getPort() < 0 ? null : uri.getPort());
    }
}
