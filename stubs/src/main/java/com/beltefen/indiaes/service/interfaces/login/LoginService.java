/* Stand-in for the host application: the login service interface. */
package com.beltefen.indiaes.service.interfaces.login;

import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.service.interfaces.browser.LocationModificationListener;
import com.teradyne.ds.gradex.tactic.TacticResult;

import java.util.Map;

import org.apache.http.cookie.Cookie;

public interface LoginService {
    TacticResult LOGIN_CANCELED = new TacticResult("LOGIN_CANCELED");

    void addLocationListener(LocationModificationListener listener);

    void removeLocationListener(LocationModificationListener listener);

    Cookie[] getCookies(String urlString);

    boolean performsLogin();

    void resetCookies();

    void setCookie(String urlString, Cookie[] cookies);

    boolean supportCallbacks();

    void logout();

    String handleBrowserLoginRedirection(String urlString, boolean mfa);

    void setMfaRequired(boolean mfa);

    void doLogin() throws AuthenticationFailedException, UserCancelException;

    void doLogout();

    Map.Entry<String, String> getHashedPassword();

    void checkOidcTokenValidity();

    boolean isEarlyLoginEnabled();
}
