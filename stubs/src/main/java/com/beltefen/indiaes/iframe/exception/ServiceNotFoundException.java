/* Stand-in for the host application: raised when a service is not registered. */
package com.beltefen.indiaes.iframe.exception;

public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String serviceId) {
        super("Service not found: " + serviceId);
    }
}
