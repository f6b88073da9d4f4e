/* Stand-in for the host application: a browser cookie seen as an Apache HttpClient cookie. */
package com.beltefen.indiaes.service.gui.browser;

import java.util.Date;

import org.apache.http.cookie.Cookie;

public class JxBrowserCookie implements Cookie {
    private final com.teamdev.jxbrowser.net.Cookie cookie;

    public JxBrowserCookie(com.teamdev.jxbrowser.net.Cookie cookie) {
        this.cookie = cookie;
    }

    public String getName() {
        return cookie.name();
    }

    public String getValue() {
        return cookie.value();
    }

    public String getComment() {
        return null;
    }

    public String getCommentURL() {
        return null;
    }

    public Date getExpiryDate() {
        return cookie.expiry();
    }

    public boolean isPersistent() {
        return cookie.expiry() != null;
    }

    public String getDomain() {
        return cookie.domain();
    }

    public String getPath() {
        return cookie.path();
    }

    public int[] getPorts() {
        return null;
    }

    public boolean isSecure() {
        return cookie.secure();
    }

    public int getVersion() {
        return 0;
    }

    public boolean isExpired(Date date) {
        return cookie.expiry() != null && cookie.expiry().before(date);
    }
}
