/* Stand-in for the host application's browser plugin: shows one URL. */
package com.beltefen.indiaes.service.interfaces.browser;

import com.beltefen.indiaes.iframe.XentryContext;

public interface BrowserService {
    void setUrl(String url);

    void start(XentryContext context, Object arguments);

    void refresh();
}
