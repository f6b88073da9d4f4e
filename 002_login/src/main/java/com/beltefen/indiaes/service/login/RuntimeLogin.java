package com.beltefen.indiaes.service.login;

import com.beltefen.indiaes.common.util.SafeThreadBlocker;
import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.teradyne.ds.util.ApplicationLogger;

import java.awt.Window;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.apache.http.cookie.Cookie;

/**
 * Holds the login result and token expiry; a login runs on its own thread while the caller stays
 * blocked, and a token refresh is shared by all callers that find the token expired at the same
 * time.
 */
public class RuntimeLogin {
    private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(RuntimeLogin.class);
    private Cookie[] cookies;
    private int loginState;
    protected RuntimeLoginDialogIfc loginDialog;
    private Map.Entry<String, String> storedHash;
    private long tokenValidityTimeout;
    private RuntimeLoginThreadTask refreshTask;
    private List<SafeThreadBlocker> waitingForRefresh = new LinkedList<>();
    private boolean externalLogin;
    private String lastClientId;
    private static final long MILLISECONDS_IN_MINUTE = 60_000L;
    private ReentrantLock synchronizedLock = new ReentrantLock();

    /**
     * Setting property for configured token validity timeout. The value should be interpreted as number of
     * minutes value.
     */
    private static final String GSS_TOKEN_VALIDITY_TIMEOUT = "auth.login.token.validity.timeout";

    /**
     * Default for token validity timeout. In case the property is not configured or the configured value
     * cannot be read. The value is in minutes.
     */
    private static final long DEFAULT_TOKEN_VALIDITY_TIMEOUT = 28;


    /**
     * Executes the Login.
     * @param owner   the Owner (Window) of the LoginWindow
     * @param withCancel Flag, if cancel should be possible
     * @return the Result of the Login as login state code
     */
    public int login(Window owner, boolean withCancel) {
        loginState  = 0;
        RuntimeLoginThreadTask thread = createThreadTasks();
        prepareLoginDialog(thread, owner, withCancel);
        Thread loginThread = new Thread(thread, "Login Thread");
        loginThread.start();
        // The login task signals this blocker when it ends, so login returns only after the dialog
        // flow has finished.
        thread.blockCallingThread();
        loginState = thread.getLoginState();
        // Only state 2 sets a new expiry and remembers the client id; any other state keeps the
        // old expiry.
        if (loginState == 2) {
            // The expiry is written under the same lock that the token checks and the refresh use.
            synchronizedLock.lock();
            try {
                // Example: with the default of 28 minutes the expiry is now plus 1,680,000 ms.
                tokenValidityTimeout = System.currentTimeMillis() + getConfiguredTokenValidityTimeout()
                        * MILLISECONDS_IN_MINUTE;
                lastClientId = thread.getUsedClientId();
            } finally {
                synchronizedLock.unlock();
            }
        }
        cookies = thread.getCookies();
        storedHash = thread.getStoredHash();
        return loginState;
    }


    /**
     * Create the RuntimeLoginThreadTask.
     * Can be overridden to modify the created thread task object.
     * @return the RuntimeLoginThreadTask object.
     */
    protected RuntimeLoginThreadTask  createThreadTasks() {
        // Reusing the last client id lets a later login or refresh go to the same client until
        // logout clears it.
        RuntimeLoginThreadTask rltt = new RuntimeLoginThreadTask(externalLogin);
        if (lastClientId != null) {
            rltt.setClientId(lastClientId);
        }
        return rltt;
    }


    /**
     * Create the LoginDialog.
     * Can be overridden to modify the created dialog object.
     * @param owner   the Owner (Window) of the LoginWindow
     * @param withCancel Flag, if cancel should be possible
     * @return the RuntimeLoginDialogIfc object.
     */
    protected RuntimeLoginDialogIfc  createLoginDialog(Window owner, boolean withCancel) {
        return new RuntimeLoginDialog(owner, withCancel);
    }


    /**
     * Prepare the LoginDialog, first prefetch required Strings, and then invoke the
     * LoginDialog (must be run in the UI Thread)
     * @param thread  the RuntimeLoginThreadTask Object
     * @param owner   the Owner (Window) of the LoginWindow
     * @param withCancel Flag, if cancel should be possible
     */
    protected void prepareLoginDialog(RuntimeLoginThreadTask thread, Window owner, boolean withCancel) {
    	// The texts are fetched here before the dialog is built on the UI thread.
    	GssMessageProvider.getInstance().prefetchTexts(
                "auth.login.dialog.link",
                "auth.login.dialog.text");
        // The dialog must be created and shown on the event thread; because it is modal,
        // setVisible blocks that thread, so the task is given the dialog first.
        SwingUtilities.invokeLater(() -> {
            loginDialog = createLoginDialog(owner, withCancel);
            loginDialog.setModal(true);
            thread.setLoginDialog(loginDialog);
            loginDialog.setVisible(true);
        });
    }


    /**
     * Read the configured timeout for login validity. In case of non valid configuration, the default will be taken.
     * Default is 28 minutes.
     *
     * @return  token validity timeout in minutes.
     */
    private long getConfiguredTokenValidityTimeout() {
        try {
            String timeoutValue = IntegrationFrameManager.getSettingsService().getSystemSetting(GSS_TOKEN_VALIDITY_TIMEOUT);
            // A missing, blank or non-numeric setting throws and falls back to 28 minutes; a
            // negative number is accepted as it stands.
            return Long.parseLong(timeoutValue);
        } catch (ServiceNotFoundException | NumberFormatException snfe) {
            LOGGER.warn("XENTRY.LOGINCORE.0099", "Error reading configuration", snfe);
            return DEFAULT_TOKEN_VALIDITY_TIMEOUT;
        }
    }


    /**
     * Returns the Username.
     * @return the Username as String
     */
    public String getUserName() {
        // Before the first dialog exists the name is empty, never null.
        return loginDialog != null ? loginDialog.getUserName() : "";
    }


    /**
     * Returns the Cookies.
     * @return the Cookies as Array
     */
    protected Cookie[] getCookies() {
        return cookies;
    }


    /**
     * Returns the LoginState.
     * @return the LoginState as int
     */
    int getLoginState() {
        return loginState;
    }


    /**
     * Reset Cookies from current state.
     * <p/>
     * After this call getCookies returns null.
     */
    void resetCookies() {
        cookies = null;
    }


    /**
     * Returns the StoredHash.
     * @return the Entry (Username, Hash) as Map.Entry
     */
    Map.Entry<String, String> getStoredHash() {
        return storedHash;
    }
    

    /**
     * Logs the user out.
     */
    public void logout() {
        loginState = 0;
        logoutRefreshToken();
        // An external login keeps its client id across logout.
        if (!externalLogin && (lastClientId != null)) {
            // Reset the client id only if this is not an external login
            lastClientId = null;
        }
    }
    
    
    /**
     * Check the validity of the login token.
     * 
     * @return true if the token has to be refreshed.
     */
    protected boolean checkOidcTokenValidity() {
        // The expiry is read under the lock because the refresh thread writes it under the same
        // lock.
        synchronizedLock.lock();
        if (System.currentTimeMillis() > tokenValidityTimeout) {
            // The lock must be released before refreshToken, which may block the thread until the
            // refresh ends.
            synchronizedLock.unlock();
            refreshToken();
            return true;
        }
        LOGGER.debug("Token still valid" + System.currentTimeMillis() + " > " + tokenValidityTimeout);
        synchronizedLock.unlock();
        return false;
    }
    
    private void refreshToken() {
        LOGGER.info("XENTRY.LOGINCORE.0126", "Refresh token needed");
        synchronizedLock.lock();
        // Checked again under the lock: another caller may have refreshed between the first check
        // and this point.
        if (System.currentTimeMillis() < tokenValidityTimeout) {
            synchronizedLock.unlock();
            return;
        }
        // Only one refresh runs at a time; later callers queue a blocker instead of starting a
        // second one.
        if (refreshTask == null) {
            // Kept in a local too, because the refresh thread clears the field when it ends,
            // possibly before this thread blocks on it.
            RuntimeLoginThreadTask task = createThreadTasks();
            refreshTask = task;
            new Thread(() -> {
                // On a failed refresh the expiry stays in the past, so the next check tries again.
                if (task.refreshToken()) {
                    synchronizedLock.lock();
                    try {
                        tokenValidityTimeout = System.currentTimeMillis()
                                + getConfiguredTokenValidityTimeout() * MILLISECONDS_IN_MINUTE;
                    } finally {
                        synchronizedLock.unlock();
                    }
                }
                // Cleared before waking the waiters, so a caller that arrives after this starts a
                // new refresh.
                refreshTask = null;
                unblockWaitingThreads();
            }).start();
            // Unlocked before blocking so the refresh thread and the waiters can take the lock.
            synchronizedLock.unlock();
            task.blockCallingThread();
        } else {
            // a refresh is already running, wait until it has finished
            SafeThreadBlocker blocker = new SafeThreadBlocker();
            waitingForRefresh.add(blocker);
            synchronizedLock.unlock();
            blocker.blockCallingThread();
        }
    }

    private void logoutRefreshToken() {
        RuntimeLoginThreadTask task = createThreadTasks();
        // The logout call runs on its own thread while this caller waits on the task; queued
        // refresh waiters are also released.
        new Thread(() -> {
            task.logoutRefreshToken();
            unblockWaitingThreads();
        }).start();
        task.blockCallingThread();
    }

    private void unblockWaitingThreads() {
        synchronizedLock.lock();
        try {
            // Each waiter is released once and the list is emptied, so no blocker is signalled
            // twice.
            for (SafeThreadBlocker stb : waitingForRefresh) {
                stb.unblockCallingThread();
            }
            waitingForRefresh.clear();
        } finally {
            synchronizedLock.unlock();
        }
    }


    /**
     * Marks the login as external
     *
     * @param externalLogin  implies whether this mark is external
     */
    protected void setExternalLogin(boolean externalLogin) {
        this.externalLogin = externalLogin;
    }

}
