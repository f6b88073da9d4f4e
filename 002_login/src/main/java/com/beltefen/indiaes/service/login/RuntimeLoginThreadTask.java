/*
 * run builds a handler, waits until another thread hands in the dialog, probes the login server,
 * and then either sends an online login request or opens the offline form. Each of these paths
 * ends in finish, which records the state, closes the dialog and releases the blocked caller. For
 * logins, run returns before the result, and finish is called later from handler or dialog
 * callbacks. refreshToken and logoutRefreshToken do their work directly and release the caller in
 * finally. After release, the caller reads the state, client id, cookies and stored hash through
 * the package-private getters.
 */
package com.beltefen.indiaes.service.login;

import com.beltefen.indiaes.common.util.SafeThreadBlocker;
import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.ixtatia.diagnosisplatform.utils.NetworkConfiguration;
import com.teradyne.ds.util.ApplicationLogger;
import com.teradyne.ds.util.StringUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;

/**
 * One login, token refresh or token revocation. The caller starts it on its own thread and blocks
 * on it; the task unblocks the caller when it ends. A login uses the OIDC handler in the dialog's
 * browser, or the external handler, against the login server. When that server cannot be reached,
 * the dialog's offline form accepts a user whose password hash matches the one stored by the last
 * online login. Login states: 0 failed, 1 offline, 2 online, 3 cancelled.
 */
public class RuntimeLoginThreadTask extends SafeThreadBlocker implements Runnable {

    private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(RuntimeLoginThreadTask.class);

    /** Network configuration id of the login server (the OIDC provider). */
    private static final int LOGIN_SERVER_APP_ID = 51;
    /** File in which the password hashes of online logins are kept for offline login. */
    private static final String GSS_OFFLINE_STORE = "auth.login.offline.store";
    /**
     * A relative name, so by java.io.File rules it resolves against the working directory.
     */
    private static final String OFFLINE_STORE_DEFAULT = "offlineLogin.properties";

    private final boolean external;
    private String clientId;
    private String usedClientId;
    /**
     * Written and awaited under this object's monitor in setLoginDialog and waitForDialog.
     */
    private RuntimeLoginDialogIfc loginDialog;
    /**
     * Volatile because the task thread writes it and the caller reads it after release; it stays
     * 0, failed, until finish sets it.
     */
    private volatile int loginState;
    private Cookie[] cookies;
    private Map.Entry<String, String> storedHash;
    /**
     * A new store for each createHandler call, shared by the handler and its HTTP client, so
     * cookies set during the login are in it when onLogin copies them.
     */
    private BasicCookieStore cookieStore;
    /**
     * Set in createHandler; before that it is null, and offlineStore falls back to the default
     * file name.
     */
    private GlobalSettingsService gss;

    public RuntimeLoginThreadTask(boolean external) {
        this.external = external;
    }

    /**
     * Reads a global setting; a missing or empty value gives the default.
     */
    public static String getSetting(GlobalSettingsService gss, String key, String defaultValue) {
        String value = gss == null ? null : gss.getSystemSetting(key);
        return StringUtilities.isEmptyString(value) ? defaultValue : value;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * notifyAll wakes waitForDialog; the dialog may arrive before or after run starts waiting,
     * because the wait loop checks the field first.
     */
    synchronized void setLoginDialog(RuntimeLoginDialogIfc loginDialog) {
        this.loginDialog = loginDialog;
        notifyAll();
    }

    int getLoginState() {
        return loginState;
    }

    String getUsedClientId() {
        return usedClientId;
    }

    Cookie[] getCookies() {
        return cookies;
    }

    Map.Entry<String, String> getStoredHash() {
        return storedHash;
    }

    private RuntimeLoginHandlerOIDC createHandler() throws ServiceNotFoundException {
        gss = IntegrationFrameManager.getSettingsService();
        RuntimeLoginHandlerOIDC handler = external ? new RuntimeLoginHandlerExternal() : new RuntimeLoginHandlerOIDC();
        // configure comes first so that an explicit clientId set afterwards overrides the one from
        // the settings.
        handler.configure(gss);
        if (clientId != null) {
            handler.setClientId(clientId);
        }
        cookieStore = new BasicCookieStore();
        handler.setCookieStore(cookieStore);
        // Redirect handling is off, so redirect responses reach the handler instead of being
        // followed by the client.
        handler.setHttpClient(HttpClients.custom().setDefaultCookieStore(cookieStore)
                .disableRedirectHandling().build());
        handler.setNetworkConfiguration(new NetworkConfiguration(LOGIN_SERVER_APP_ID));
        return handler;
    }

    @Override
    public void run() {
        try {
            RuntimeLoginHandlerOIDC handler = createHandler();
            RuntimeLoginDialogIfc dialog = waitForDialog();
            handler.setLoginDialog(dialog);
            // The probe decides the path: any HTTP answer means online login, and an IOException
            // means the offline form.
            if (isLoginServerReachable(handler.loginServer)) {
                handler.sendLoginRequest(new OnlineListener(handler, dialog));
            } else {
                startOfflineLogin(dialog);
            }
        } catch (ServiceNotFoundException | RuntimeException e) {
            LOGGER.error("XENTRY.LOGINCORE.0130", "Login failed", e);
            finish(0);
        }
    }

    private synchronized RuntimeLoginDialogIfc waitForDialog() {
        while (loginDialog == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the login dialog", e);
            }
        }
        return loginDialog;
    }

    /**
     * Any response code counts as reachable, even 404 or 500; only connect, read or URL errors
     * count as unreachable, with a timeout of 5 seconds each.
     */
    private boolean isLoginServerReachable(String loginServer) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(loginServer).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.getResponseCode();
            c.disconnect();
            return true;
        } catch (IOException e) {
            LOGGER.warn("XENTRY.LOGINCORE.0131", "Login server not reachable: " + loginServer, e);
            return false;
        }
    }

    /**
     * The state is set before release so the caller reads the final value; the dialog is null when
     * run failed before it arrived.
     */
    private void finish(int state) {
        loginState = state;
        if (loginDialog != null) {
            loginDialog.closeLoginDialog();
        }
        unblockCallingThread();
    }

    private class OnlineListener implements RuntimeLoginHandlerOIDC.Listener {
        private final RuntimeLoginHandlerOIDC handler;
        private final RuntimeLoginDialogIfc dialog;

        OnlineListener(RuntimeLoginHandlerOIDC handler, RuntimeLoginDialogIfc dialog) {
            this.handler = handler;
            this.dialog = dialog;
        }

        @Override
        public void onLogin() {
            // Both tokens are in AuthenticationManager before finish releases the caller.
            AuthenticationManager.getInstance().setOAuthToken(handler.getOAuthToken());
            AuthenticationManager.getInstance().setRefreshToken(handler.getRefreshToken());
            usedClientId = handler.getClientId();
            List<Cookie> list = cookieStore.getCookies();
            cookies = list.toArray(new Cookie[0]);
            // With no password in the dialog, no hash is written, and any earlier hash for that
            // user stays in the store.
            if (!StringUtilities.isEmptyString(dialog.getPassword())) {
                storedHash = new AbstractMap.SimpleEntry<>(dialog.getUserName(),
                        hash(dialog.getUserName(), dialog.getPassword()));
                storeHash(storedHash);
            }
            finish(2);
        }

        @Override
        public void onCancel() {
            finish(3);
        }

        @Override
        public void onError() {
            finish(0);
        }
    }

    private void startOfflineLogin(RuntimeLoginDialogIfc dialog) {
        dialog.startOfflineLogin(new RuntimeLoginDialogIfc.DialogListener() {
            // Offline login takes two presses: the first checks the hash and shows the offline
            // status, and the second finishes with state 1; a wrong password only re-enables the
            // form.
            private boolean accepted;

            @Override
            public void onLoginButton() {
                if (accepted) {
                    finish(1);
                    return;
                }
                String user = dialog.getUserName();
                // The key is lower-cased as storeHash writes it, and hash lower-cases the user
                // too, so Alice and alice match the same entry.
                String expected = loadHashes().getProperty(user.toLowerCase(Locale.ENGLISH));
                if (expected != null && expected.equals(hash(user, dialog.getPassword()))) {
                    accepted = true;
                    storedHash = new AbstractMap.SimpleEntry<>(user, expected);
                    dialog.setStatusMessage(RuntimeLoginDialog.OFFLINE_STATUS);
                } else {
                    dialog.setEnabled(true);
                }
            }

            @Override
            public void onCancelButton() {
                finish(3);
            }

            @Override
            public void onTargetNavigation(String url, List<Cookie> navigationCookies) {
            }

            @Override
            public void onNavigationError() {
            }
        });
    }

    /** SHA-256 of the lower-case user name and the password, as 64 hex digits. */
    static String hash(String user, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // For user Alice and password secret, the digest input is alice:secret in UTF-8.
            sha.update((user.toLowerCase(Locale.ENGLISH) + ":" + password).getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %064x pads leading zeros, so the result is
            // always 64 hex digits.
            return String.format("%064x", new BigInteger(1, sha.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not supported, offline login not available", e);
        }
    }

    private File offlineStore() {
        return new File(getSetting(gss, GSS_OFFLINE_STORE, OFFLINE_STORE_DEFAULT));
    }

    private Properties loadHashes() {
        Properties hashes = new Properties();
        // Without a file the set is empty, so every offline login is rejected.
        if (offlineStore().isFile()) {
            try (Reader r = new FileReader(offlineStore(), StandardCharsets.UTF_8)) {
                hashes.load(r);
            } catch (IOException e) {
                LOGGER.error("XENTRY.LOGINCORE.0132", "Cannot read offline login store", e);
            }
        }
        return hashes;
    }

    private void storeHash(Map.Entry<String, String> entry) {
        // Loads the existing hashes first so other users' entries survive; the same user's entry
        // is replaced, and the whole file is rewritten.
        Properties hashes = loadHashes();
        hashes.setProperty(entry.getKey().toLowerCase(Locale.ENGLISH), entry.getValue());
        try (Writer w = new FileWriter(offlineStore(), StandardCharsets.UTF_8)) {
            hashes.store(w, "Password hashes for offline login");
        } catch (IOException e) {
            LOGGER.error("XENTRY.LOGINCORE.0133", "Cannot write offline login store", e);
        }
    }

    /**
     * Exchanges the stored refresh token for a new token.
     *
     * @return true when a new token was received
     */
    boolean refreshToken() {
        // Releases the caller in finally on every path, even when a RuntimeException escapes;
        // returns false when there is no refresh token, the handler refuses it or the handler
        // cannot be created.
        try {
            RuntimeLoginHandlerOIDC handler = createHandler();
            String refresh = AuthenticationManager.getInstance().getRefreshToken();
            if (refresh != null && handler.refreshToken(refresh)) {
                AuthenticationManager.getInstance().setOAuthToken(handler.getOAuthToken());
                AuthenticationManager.getInstance().setRefreshToken(handler.getRefreshToken());
                return true;
            }
            return false;
        } catch (ServiceNotFoundException | IOException e) {
            LOGGER.error("XENTRY.LOGINCORE.0134", "Token refresh failed", e);
            return false;
        } finally {
            unblockCallingThread();
        }
    }

    /**
     * Revokes the stored refresh token at the login server.
     */
    void logoutRefreshToken() {
        try {
            String refresh = AuthenticationManager.getInstance().getRefreshToken();
            // Without a refresh token nothing is sent, and errors are only logged; the caller is
            // released either way.
            if (refresh != null) {
                createHandler().logoutRefreshToken(refresh);
            }
        } catch (ServiceNotFoundException | IOException e) {
            LOGGER.error("XENTRY.LOGINCORE.0135", "Token revocation failed", e);
        } finally {
            unblockCallingThread();
        }
    }
}
