/*
 * Stand-in for the host application's authentication manager: keeps the tokens of the last login,
 * hands the bearer token to registered HTTP clients, tells login listeners about login (1) and
 * logout (2) and keeps the user information of online logins for offline logins.
 */
package com.beltefen.indiaes.iframe.auth;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.iframe.auth.login.LoginEvent;
import com.beltefen.indiaes.iframe.auth.login.LoginListener;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.beltefen.indiaes.service.interfaces.httpclient.HttpClientService;
import com.beltefen.indiaes.service.interfaces.login.LoginService;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationEvent;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationListener;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;
import com.teradyne.ds.util.ApplicationLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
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

    /**
     * Login state 1 (offline) or 2 (online) counts as logged in. The user information that an
     * online login delivers is kept for offline use beside the offline login store; an offline
     * login configures its user from there before the login event is sent.
     */
    public void handleLoginState(int loginState, Cookie[] cookies) {
        if (loginState == 1 || loginState == 2) {
            authenticated = true;
            IntegrationFrameManager frame = IntegrationFrameManager.getInstance();
            UserInformationService uis = frame.getServiceSafe("UserInformationService", UserInformationService.class);
            LoginService login = frame.getServiceSafe("LoginService", LoginService.class);
            if (uis != null && login != null && loginState == 1) {
                uis.configureOfflineUser(login.getHashedPassword().getKey().toLowerCase(Locale.ENGLISH),
                        loadOfflineUsers());
            } else if (uis != null) {
                // higher priority than the login service's listener, so the data is kept before doLogin returns
                uis.register(new UserInformationListener() {
                    @Override
                    public void onUserInfoChangingEvent(UserInformationEvent event) {
                        uis.unregister(this);
                        storeOfflineUser(uis);
                    }
                }, 1);
            }
            fire(1);
        }
    }

    private static File offlineUsersFile() {
        GlobalSettingsService gss = IntegrationFrameManager.getInstance().getServiceSafe("GlobalSettingsService",
                GlobalSettingsService.class);
        String store = gss == null ? null : gss.getSystemSetting("auth.login.offline.store");
        return new File(new File(store == null ? "offlineLogin.properties" : store).getAbsoluteFile().getParentFile(),
                "offlineUsers.properties");
    }

    private static Properties loadOfflineUsers() {
        Properties users = new Properties();
        try (Reader r = new FileReader(offlineUsersFile(), StandardCharsets.UTF_8)) {
            users.load(r);
        } catch (IOException e) {
            // no user kept yet
        }
        return users;
    }

    private static void storeOfflineUser(UserInformationService uis) {
        Properties users = loadOfflineUsers();
        try {
            uis.storeUserInfoForOffline(users);
            try (Writer w = new FileWriter(offlineUsersFile(), StandardCharsets.UTF_8)) {
                users.store(w, "User information for offline login");
            }
        } catch (IOException | AuthenticationFailedException e) {
            ApplicationLogger.getLogger(AuthenticationManager.class).error(null, "Cannot keep the user for offline login", e);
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
