/*
 * Stand-in for the host application's network configuration: the base URL of server application
 * <id> comes from the global setting system.network.application.<id>.
 */
package com.ixtatia.diagnosisplatform.utils;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkConfiguration {
    private static final Pattern APPLICATION = Pattern.compile("\\{application:(\\d+)\\}");
    private final String baseUrl;

    public NetworkConfiguration(int applicationId) {
        baseUrl = lookup(applicationId);
    }

    private static String lookup(int applicationId) {
        try {
            String url = IntegrationFrameManager.getSettingsService()
                    .getSystemSetting("system.network.application." + applicationId);
            return url == null ? null : url.replaceAll("/+$", "");
        } catch (ServiceNotFoundException e) {
            return null;
        }
    }

    public boolean isInitialized() {
        return baseUrl != null;
    }

    public String getConstructedUrlAsString(String path) {
        return path == null ? baseUrl : baseUrl + path;
    }

    public String getHostUrl() {
        URI uri = URI.create(baseUrl);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    public static String replaceApplicationIdFromConfiguration(String url) {
        Matcher m = APPLICATION.matcher(url);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String base = lookup(Integer.parseInt(m.group(1)));
            m.appendReplacement(sb, Matcher.quoteReplacement(base == null ? "" : base));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
