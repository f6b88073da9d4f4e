/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.cookie;

import com.teamdev.jxbrowser.net.Cookie;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.impl.client.BasicCookieStore;

public class CookieStore {
    private final BasicCookieStore store = new BasicCookieStore();

    public BasicCookieStore httpStore() {
        return store;
    }

    public List<Cookie> cookies() {
        return store.getCookies().stream().map(c -> new Cookie(c.getName(), c.getValue(), c.getDomain(),
                c.getPath(), c.getExpiryDate(), c.isSecure())).collect(Collectors.toList());
    }

    /**
     * Unlike JxBrowser, returns no count of the cookies deleted.
     */
    public void deleteAll() {
        store.clear();
    }
}
