/* Stand-in for the designer runtime: a session whose model objects lie under a root URL. */
package com.teradyne.ds.gradex.base;

import com.teradyne.ds.gradex.service.objectCache.ObjectCache;

import java.net.URL;

public class Session {
    private final URL root;
    private final ObjectCache objectCache = new ObjectCache();

    public Session(URL root) {
        this.root = root;
    }

    public URL getRoot() {
        return root;
    }

    public Object getService(Class<?> type) {
        return type == ObjectCache.class ? objectCache : null;
    }
}
