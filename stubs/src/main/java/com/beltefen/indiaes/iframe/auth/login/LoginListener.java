/* Stand-in for the host application: told when a user logs in or out. */
package com.beltefen.indiaes.iframe.auth.login;

public interface LoginListener {
    void onLoginEvent(LoginEvent event);
}
