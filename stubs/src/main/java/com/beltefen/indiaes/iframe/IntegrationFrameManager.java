/* Stand-in for the host application's integration frame: a registry of services by id. */
package com.beltefen.indiaes.iframe;

import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IntegrationFrameManager {
    private static final IntegrationFrameManager INSTANCE = new IntegrationFrameManager();
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    public static IntegrationFrameManager getInstance() {
        return INSTANCE;
    }

    public void register(String serviceId, Object service) {
        services.put(serviceId, service);
    }

    public void unregisterAll() {
        services.clear();
    }

    public Object getService(String serviceId) throws ServiceNotFoundException {
        Object service = services.get(serviceId);
        if (service == null) {
            throw new ServiceNotFoundException(serviceId);
        }
        return service;
    }

    public <T> T getServiceSafe(String serviceId, Class<T> type) {
        Object service = services.get(serviceId);
        return type.isInstance(service) ? type.cast(service) : null;
    }

    public static GlobalSettingsService getSettingsService() throws ServiceNotFoundException {
        return (GlobalSettingsService) INSTANCE.getService("GlobalSettingsService");
    }

    public void prepareForExit(boolean terminate) {
        logout();
    }

    /** Logs the user out of the user information service. */
    public void logout() {
        UserInformationService uis = getServiceSafe("UserInformationService", UserInformationService.class);
        if (uis != null) {
            uis.logout();
        }
    }
}
