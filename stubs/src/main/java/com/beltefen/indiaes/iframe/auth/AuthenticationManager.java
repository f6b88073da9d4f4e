/*
 * Stand-in for the host application's authentication manager: keeps the tokens of the last login,
 * hands the bearer token to registered HTTP clients and tells login listeners about login (1) and
 * logout (2).
 */
package com.beltefen.indiaes.iframe.auth;

import com.beltefen.indiaes.iframe.auth.login.LoginEvent;
import com.beltefen.indiaes.iframe.auth.login.LoginListener;
import com.beltefen.indiaes.service.interfaces.httpclient.HttpClientService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.cookie.Cookie;

public final class AuthenticationManager {
    private static final AuthenticationManager INSTANCE = new AuthenticationManager();
    private final List<LoginListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String oauthToken;
    private volatile String refreshToken;
    private volatile String loginRedirectionPage;
    private volatile boolean authenticated;

    public static AuthenticationManager getInstance() {
        return INSTANCE;
    }

    public interface AuthenticationState {
        boolean authenticated();
    }

    public AuthenticationState getAuthenticationState() {
        return () -> authenticated;
    }

    public void addLoginListener(LoginListener listener) {
        listeners.add(listener);
    }

    public void asyncExecDeamon(AuthenticatedCall call) {
        Thread t = new Thread(() -> {
            try {
                call.execute();
            } catch (Exception e) {
                call.handleError(e);
            }
        }, "AuthenticatedCall");
        t.setDaemon(true);
        t.start();
    }

    public void registerHttpClient(HttpClientService client) {
        client.setTokenSource(this::getOAuthToken);
    }

    public String getOAuthToken() {
        return oauthToken;
    }

    public void setOAuthToken(String token) {
        oauthToken = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String token) {
        refreshToken = token;
    }

    public String getLoginRedirectionPage() {
        return loginRedirectionPage;
    }

    public void setLoginRedirectionPage(String page) {
        loginRedirectionPage = page;
    }

    public void resetAuthenticationStateFromLogin() {
        authenticated = false;
    }

    /** Login state 1 (offline) or 2 (online) counts as logged in. */
    public void handleLoginState(int loginState, Cookie[] cookies) {
        if (loginState == 1 || loginState == 2) {
            authenticated = true;
            fire(1);
        }
    }

    public void logout() {
        authenticated = false;
        oauthToken = null;
        fire(2);
    }

    private void fire(int state) {
        for (LoginListener l : listeners) {
            l.onLoginEvent(new LoginEvent(state));
        }
    }
}
