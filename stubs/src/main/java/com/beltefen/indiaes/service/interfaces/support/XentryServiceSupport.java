/* Stand-in for the host application: base of a registered service. */
package com.beltefen.indiaes.service.interfaces.support;

public abstract class XentryServiceSupport {
    public abstract String getServiceId();
}
