/* Stand-in for the host application's GUI manager: remembers the shown plugin and its context. */
package com.beltefen.xentry;

import com.beltefen.indiaes.iframe.XentryContext;

import java.awt.Window;

public final class XentryGUIManager {
    private static final XentryGUIManager INSTANCE = new XentryGUIManager();
    private Object plugin;
    private String url;
    private XentryContext context;
    private Window parentWindow;

    public static XentryGUIManager getInstance() {
        return INSTANCE;
    }

    public void changePlugin(Object newPlugin, String newUrl, boolean keepHistory) {
        plugin = newPlugin;
        url = newUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setContext(XentryContext context) {
        this.context = context;
    }

    public XentryContext getContext(Object forPlugin) {
        return context;
    }

    public void setParentWindow(Window window) {
        parentWindow = window;
    }

    public Window getParentWindow() {
        return parentWindow;
    }

    public Xentry getXentry() {
        return new Xentry();
    }

    public static class Xentry {
        public void terminateXentry() {
            java.awt.Window[] windows = java.awt.Window.getWindows();
            for (java.awt.Window w : windows) {
                w.dispose();
            }
        }
    }
}
