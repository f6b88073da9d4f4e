/* Stand-in for the host application: base of a plugin without an icon. */
package com.beltefen.indiaes.service.interfaces.defaultplugin;

import com.beltefen.indiaes.iframe.XentryContext;
import com.beltefen.indiaes.service.interfaces.XentryServiceException;

import java.util.Locale;

import org.xml.sax.Attributes;

public abstract class IconLessXentryPlugin {
    public void start() throws XentryServiceException {
    }

    public abstract void start(XentryContext context, Object arguments) throws XentryServiceException;

    public abstract void show(Object arguments) throws XentryServiceException;

    public abstract String getName(Locale locale);

    public abstract void initialize(Attributes attributes);

    public abstract String getPluginId();

    public abstract String getServiceId();

    /** Brings the host's main window to the front. */
    protected void bringXdFrameToFront() {
        java.awt.Window window = com.beltefen.xentry.XentryGUIManager.getInstance().getParentWindow();
        if (window != null) {
            window.toFront();
        }
    }
}
