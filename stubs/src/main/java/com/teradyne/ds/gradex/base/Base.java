/* Stand-in for the designer runtime's entry point: one session rooted at -Dsession.root or the working directory. */
package com.teradyne.ds.gradex.base;

import com.teradyne.ds.gradex.message.MessageModel;
import com.teradyne.ds.gradex.service.objectCache.ObjectCache;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class Base {
    private Base() {
    }

    public static Session getDevelopmentEnvironment() {
        try {
            return new Session(new File(System.getProperty("session.root", ".")).getAbsoluteFile().toURI().toURL());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** No development environment runs beside the runtime here. */
    public static Object getDevelopmentEnvironmentService(Class<?> type) {
        return null;
    }

    public static Object getContent(Session session, URL url) throws TargetNotFoundException {
        return ((ObjectCache) session.getService(ObjectCache.class)).getContent(url);
    }

    public static Object getInstanceOf(Object object, Class<?> type) {
        return type.isInstance(object) ? object : null;
    }

    public static boolean isEnabled(Object object) {
        return !(object instanceof MessageModel) || ((MessageModel) object).isEnabled();
    }
}
