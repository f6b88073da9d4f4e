/*
 * Acts as the login plugin and service: it reads the login, abort and offline page locations from
 * the global settings service (GSS), runs the interactive login through a RuntimeLogin or clears
 * the token of an IDE login part, and reports the outcome to the GUI manager, the
 * AuthenticationManager and the development environment's login service. The integer state
 * returned by RuntimeLogin drives every decision: 1 is treated as offline authenticated, 2 as
 * success, 3 as cancel and 0 as failure. initialize must run before start or show, since the page
 * fields stay null until then. triggerLogin is the only place in this class that calls
 * runtimeLogin.login, and it checks that it runs on the work thread, which is why show defers it
 * with runLater. Whether cancel is offered and whether internal login is allowed come from GSS
 * expressions evaluated through readConfiguration.
 */
package com.beltefen.indiaes.service.login;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.XentryContext;
import com.beltefen.indiaes.iframe.XentryContextGrdx;
import com.beltefen.indiaes.iframe.auth.AuthenticationConstants;
import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.beltefen.indiaes.service.interfaces.XentryServiceException;
import com.beltefen.indiaes.service.interfaces.browser.BrowserService;
import com.beltefen.indiaes.service.interfaces.browser.LocationModificationListener;
import com.beltefen.indiaes.service.interfaces.defaultplugin.IconLessXentryPlugin;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.beltefen.indiaes.service.interfaces.login.IdeLoginPart;
import com.beltefen.indiaes.service.interfaces.login.LoginService;
import com.beltefen.indiaes.service.interfaces.login.UserCancelException;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationEvent;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationListener;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;
import com.beltefen.xentry.XentryGUIManager;
import com.teradyne.ds.gradex.base.Base;
import com.teradyne.ds.gradex.base.Session;
import com.teradyne.ds.gradex.base.TargetNotFoundException;
import com.teradyne.ds.gradex.base.WorkUtilities;
import com.teradyne.ds.gradex.service.login.XentryLoginService;
import com.teradyne.ds.gradex.service.objectCache.ObjectCache;
import com.teradyne.ds.gradex.tactic.TacticResult;
import com.teradyne.ds.gradex.variant.terms.Expression;
import com.teradyne.ds.properties.PropertyManager;
import com.teradyne.ds.util.ApplicationLogger;
import com.teradyne.ds.util.StringUtilities;

import java.beans.Beans;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.xml.sax.Attributes;

public class LoginServiceImpl extends IconLessXentryPlugin implements LoginService {

    private static final ApplicationLogger LOGGER = ApplicationLogger
            .getLogger(LoginServiceImpl.class);
    private static final String SERVICE_NAME = "Login Service";
    private static final String GSS_CANCEL_ALLOWED_KEY = "auth.login.cancel.allowed";
    private static final boolean CANCEL_ALLOWED_DEF_VALUE = true;
    private static final String STARTUP_ALLOWED_INTERNAL_LOGIN_KEY = "allowInternalLogin";
    private static final String GSS_ALLOWED_INTERNAL_LOGIN_KEY = "auth.login.internallogin.allowed";
    private static final boolean ALLOWED_INTERNAL_LOGIN_DEF_VALUE = false;
    /**
     * Page URLs set by initialize; each is either an http(s) string from GSS or a file URL built
     * from a path, and all three stay null if GSS could not be reached.
     */
    private String loginHtml;
    private String abortHtml;
    private String offlineHtml;
    private RuntimeLogin runtimeLogin;
    private IdeLoginPart ideLogin;
    /**
     * Raw GSS value for the early login flag; readConfiguration later resolves it as the URL of an
     * Expression relative to the session root, so it is not converted like the page fields.
     */
    private String earlyLoginEnable;
    /**
     * Null until the first isCancelAllowed call reads GSS; after that GSS is not read again for
     * cancel, while the external login flag is still checked on each call.
     */
    private Boolean cancelAllowedCache;

    /**
     * Set by setMfaRequired; while true it forces external login in triggerLogin and makes
     * isCancelAllowed return true.
     */
    private boolean externalLoginInProcess;

    public LoginServiceImpl() {
        this(new RuntimeLogin());

    }

    /**
     * Lets a RuntimeLogin be supplied from outside; the no-argument constructor creates its own.
     */
    public LoginServiceImpl(RuntimeLogin runtimeLogin) {
        this.runtimeLogin = runtimeLogin;
    }

    /**
     * Returns null after logging when the browser service is not registered.
     */
    private BrowserService getBrowserService() {
        try {
            return (BrowserService) IntegrationFrameManager.getInstance()
                    .getService("BrowserService");
        } catch (ServiceNotFoundException e) {
            LOGGER.error("XENTRY.LOGINCORE.0039", "BrowserService not found.", e);
            return null;
        }
    }

    @Override
    public void start(XentryContext context, Object arguments) throws XentryServiceException {
        // Only a grdx context gets a page; other contexts are ignored. The page is the offline
        // message when RuntimeLogin is in state 1, otherwise the login page; if the chosen field
        // is null or empty the error is logged and the browser is not started.
        if (context instanceof XentryContextGrdx) {
            // Check if we are offline authenticated
            final BrowserService browserService = getBrowserService();
            String selectedHtml = null;

            if (isOfflineAuthenticated()) {
                selectedHtml = checkUrlConfiguration(offlineHtml, "XENTRY.LOGINCORE.0073",
                        "No HTML configured for offline message.");
            } else {
                selectedHtml = checkUrlConfiguration(loginHtml, "XENTRY.LOGINCORE.0074",
                        "No HTML configured for login operation.");
            }
            if (browserService != null && selectedHtml != null) {
                browserService.setUrl(selectedHtml);
                browserService.start(context, null);
            }
        }

    }

    /**
     * State 1 is the offline authenticated state; in it triggerLogin skips the dialog and returns
     * 1.
     */
    private boolean isOfflineAuthenticated() {

        if (runtimeLogin.getLoginState() == 1) {
            return true;
        }
        return false;

    }

    public void startLogin(String url) {
        XentryGUIManager.getInstance().changePlugin(this, url, false);
    }

    public void stopLogin() {
        stopLogin(null);
    }

    /**
     * Finishes the plugin's tactic with the given result; with no context registered for this
     * plugin the call does nothing. The public stopLogin passes a null result after a successful
     * or offline login.
     */
    private void stopLogin(TacticResult result) {
        XentryContext context = XentryGUIManager.getInstance().getContext(this);
        if (context != null) {
            ((XentryContextGrdx) context).getListener().tacticComplete(result);
        }
    }

    @Override
    public void addLocationListener(LocationModificationListener listener) {
    }

    @Override
    public void removeLocationListener(LocationModificationListener listener) {
    }

    @Override
    public Cookie[] getCookies(String urlString) {
        // The URL is ignored; the same cookies held by RuntimeLogin are returned for every
        // address.
        return getCookies();
    }

    private Cookie[] getCookies() {
        return runtimeLogin.getCookies();
    }

    @Override
    public boolean performsLogin() {
        return true;
    }

    @Override
    public void resetCookies() {
        runtimeLogin.resetCookies();
    }

    @Override
    public void setCookie(String urlString, Cookie[] cookies) {
    }

    @Override
    public boolean supportCallbacks() {
        return false;
    }

    @Override
    public String getName(Locale locale) {
        return SERVICE_NAME;
    }

    @Override
    public void initialize(Attributes attributes) {
        try {
            // If the service lookup fails, no field is assigned and later page checks log an error
            // instead of opening a page.
            GlobalSettingsService gss = (GlobalSettingsService) IntegrationFrameManager
                    .getInstance().getService("GlobalSettingsService");
            loginHtml = gss.getSystemSetting("auth.login.html.login");
            // A missing setting falls back to a path relative to the working directory; both cases
            // go through convertToUrlString so relative paths become file URLs.
            loginHtml = loginHtml == null ? convertToUrlString("./html/login.html")
                    : convertToUrlString(loginHtml);
            abortHtml = gss.getSystemSetting("auth.login.html.abort");
            abortHtml = abortHtml == null ? convertToUrlString("./html/abort.html")
                    : convertToUrlString(abortHtml);
            offlineHtml = gss.getSystemSetting("auth.login.html.offline");
            offlineHtml = offlineHtml == null ? convertToUrlString("./html/offline.html")
                    : convertToUrlString(offlineHtml);
            // Kept as raw text for isEarlyLoginEnabled; it stays null if the key is absent.
            earlyLoginEnable = gss.getSystemSetting("system.india.earlylogin.enable");
        } catch (ServiceNotFoundException e) {
            LOGGER.error("XENTRY.LOGINCORE.0040", "Could not get GlobalSettingsService!");
        }

    }

    /**
     * A value starting with "http" (which includes "https") is returned unchanged; any other value
     * is taken as a file path and resolved against the working directory, so "./html/login.html"
     * becomes a file: URL with an absolute path. If the URL cannot be built the input is returned
     * as it was.
     */
    private String convertToUrlString(String html) {
        String returnValue = html;

        if (!returnValue.startsWith("http")) {
            File htmlFile = new File(html);
            try {
                URL htmlUrl = htmlFile.toURI().toURL();
                returnValue = htmlUrl.toExternalForm();
            } catch (MalformedURLException e) {
                LOGGER.warn("XENTRY.LOGINCORE.0041", "Failed to create URL from " + html, e);
            }
        }
        return returnValue;
    }

    @Override
    public void logout() {
        // Cookies are cleared first in both branches. With an IDE login part set, only the OAuth
        // token is cleared and the part is dropped, so the next logout goes through RuntimeLogin;
        // without one, RuntimeLogin logs out itself.
        resetCookies();
        if (ideLogin != null) {
            AuthenticationManager.getInstance().setOAuthToken(null);
            ideLogin = null;
        } else {
            runtimeLogin.logout();
        }
        // State 0 is pushed to the development environment's login service after either kind of
        // logout.
        updateRuntimeService(0);
    }

    /**
     * Only an XentryLoginService instance is told the new state, together with the current user
     * name from RuntimeLogin; any other implementation, or none, is left untouched.
     */
    private void updateRuntimeService(int loginState) {
        // update XentryLoginService...
        com.teradyne.ds.gradex.service.login.LoginService service = (com.teradyne.ds.gradex.service.login.LoginService) Base
                .getDevelopmentEnvironmentService(com.teradyne.ds.gradex.service.login.LoginService.class);
        if (service instanceof XentryLoginService) {
            ((XentryLoginService) service).updateRuntimeLogin(runtimeLogin.getUserName(),
                    loginState);
        }
    }

    @Override
    public void start() throws XentryServiceException {
        // The login runs without the abort page and without a redirection target; an existing
        // offline authentication makes triggerLogin return 1, which reaches the caller as an
        // exception carrying that state.
        super.start();
        int state = triggerLogin(false, null);

        if (state == 1) {
            throw new XentryServiceException(null,
                    "Not triggered login due to being offline authenticated.", state);
        }

    }

    @Override
    public void show(final Object arguments) throws XentryServiceException {
        // triggerLogin checks that it runs on the work thread, so the login is queued there and
        // show returns at once.
        WorkUtilities.runLater(new Runnable() {
            public void run() {
                int result = 0;
                // Show login dialog
                if (arguments instanceof String) {
                    result = triggerLogin(true, (String) arguments);
                } else {
                    result = triggerLogin(true, null);
                }

                // Only a cancel ends the tactic here; on success or offline state triggerLogin has
                // already called stopLogin.
                if (result == 3) {
                    LoginServiceImpl.this.stopLogin(LoginServiceImpl.LOGIN_CANCELED);
                }

            }
        });
    }

    /**
     * Returns the RuntimeLogin state, or 1 without showing anything when already offline
     * authenticated. Order: optional redirection page, reset of the authentication state, choice
     * of external login, the login dialog, update of the runtime service, then state-specific
     * follow-up.
     */
    private int triggerLogin(boolean showAbort, String urlString) {
        if (!isOfflineAuthenticated()) {
            WorkUtilities.checkWorkThread();
            if (urlString != null) {
                AuthenticationManager.getInstance().setLoginRedirectionPage(urlString);
            }
            AuthenticationManager.getInstance().resetAuthenticationStateFromLogin();
            if (!Beans.isDesignTime()) {
                // External login is used when an MFA login is in process or internal login is not
                // permitted; at design time the flag set earlier is left as it is.
                runtimeLogin.setExternalLogin(externalLoginInProcess || !isInternalLoginAllowed());
            }
            int loginState = runtimeLogin.login(XentryGUIManager.getInstance().getParentWindow(),
                    isCancelAllowed());
            updateRuntimeService(loginState);
            // With showAbort, a cancel replaces the browser page with the abort page and reloads
            // it.
            if (showAbort && loginState == 3) {
                final BrowserService browserService = getBrowserService();
                browserService.setUrl(abortHtml);
                browserService.refresh();
            }
            // When cancel is not allowed, state 3 is not accepted: the frame manager is prepared
            // for exit, the GUI is terminated and the process ends.
            if (!Beans.isDesignTime() && !isCancelAllowed()
                    && (loginState == 3)) {
                // Before terminating xentry, clean up
                IntegrationFrameManager.getInstance().prepareForExit(true);
                XentryGUIManager.getInstance().getXentry().terminateXentry();
                System.exit(0);
            }
            // Success and offline states both hand the cookies to the AuthenticationManager,
            // finish the tactic with a null result and bring the main frame forward.
            if ((loginState == 2)
                    || (loginState == 1)) {
                AuthenticationManager.getInstance().handleLoginState(loginState, getCookies());
                stopLogin();
                bringXdFrameToFront();
            }
            return loginState;
        }
        return 1;
    }

    @Override
    public String handleBrowserLoginRedirection(String urlString, boolean mfa) {


        // Set before the login so that triggerLogin chooses external login and isCancelAllowed
        // offers cancel.
        setMfaRequired(mfa);


        // The login state is not used here; the return value depends only on the URL.
        triggerLogin(false, urlString);
        if (urlString != null) {
            // The first element of the configured pattern marks where the target begins, and the
            // text after it is returned. For "a?TARGET=$SM$/home" with the default pattern, redIdx
            // is 2, start is 2 + 11 = 13 and "/home" is returned.
            String[] redirectPattern = AuthenticationConstants.getConfigSetting(
                    "auth.login.redirect.target.pattern", new String[] { "TARGET=$SM$" });
            int redIdx = urlString.indexOf(redirectPattern[0]);
            int start = redIdx + redirectPattern[0].length();
            // Null is returned when the pattern is absent (redIdx is -1) or ends the URL, since
            // start then equals the length.
            if (redIdx > -1 && start < urlString.length()) {
                return urlString.substring(start);
            }
        }

        return null;
    }

    @Override
    public void setMfaRequired(boolean mfa) {
        externalLoginInProcess = mfa;
        runtimeLogin.setExternalLogin(externalLoginInProcess);

    }

    public String getUrlForStatus() {
        int loginState = runtimeLogin.getLoginState();
        return getUrlForStatus(loginState);
    }

    /**
     * Maps a state to a page: 1 gives the offline page, 3 the abort page, 2 nothing, and any other
     * value, including 0, the login page. An unconfigured page is logged and gives null.
     */
    private String getUrlForStatus(int status) {
        switch (status) {
        case 1:
            return checkUrlConfiguration(offlineHtml, "XENTRY.LOGINCORE.0075",
                    "No HTML configured for offline message.");
        case 2:
            // login success, should not pass by here
            return null;
        case 3:
            return checkUrlConfiguration(abortHtml, "XENTRY.LOGINCORE.0076",
                    "No HTML configured for abort.");
        default:
            return checkUrlConfiguration(loginHtml, "XENTRY.LOGINCORE.0079",
                    "No HTML configured for login operation.");
        }
    }

    /**
     * Null and the empty string are handled alike: the given id and message are logged and null is
     * returned.
     */
    private String checkUrlConfiguration(String checkedUrl, String logId, String logMessage) {
        if (checkedUrl != null && checkedUrl.length() > 0) {
            return checkedUrl;
        } else {
            LOGGER.error(logId, logMessage);
        }
        return null;
    }

    @Override
    public String getPluginId() {
        return "LoginService";
    }

    @Override
    public String getServiceId() {
        return getPluginId();
    }

    @Override
    public void doLogin() throws AuthenticationFailedException, UserCancelException {
        LOGGER.info("XENTRY.LOGINCORE.0067", "LoginService: Method 'doLogin()' called.");

        // Returns without showing the dialog when the AuthenticationManager already reports an
        // authenticated state.
        if (AuthenticationManager.getInstance().getAuthenticationState().authenticated()) {
            LOGGER.info("XENTRY.LOGINCORE.0068", "LoginService: Already authenticated.");
            return;
        }

        // The listener is registered before the login starts, so a user event raised during the
        // login is not missed; it sets a flag that waitForNotification checks first.
        UISListener uisListener = null;
        UserInformationService uis = IntegrationFrameManager.getInstance().getServiceSafe(
                "UserInformationService", UserInformationService.class);
        if (uis != null) {
            uisListener = new UISListener();
            uis.register(uisListener);
        }

        try {
            // Trigger login
            int loginState = triggerLogin(true, null);

            // State 3 becomes UserCancelException and 0 becomes AuthenticationFailedException;
            // states 1 and 2 count as success.
            if (loginState == 3) {
                LOGGER.info("XENTRY.LOGINCORE.0069", "LoginService: Authentification canceled by user.");
                throw new UserCancelException();
            } else {
                if (loginState == 0) {
                    // Authentication failed.
                    LOGGER.error("XENTRY.LOGINCORE.0070", "LoginService: Authentification failed.");
                    throw new AuthenticationFailedException("INDIAES.AUTH.01X",
                            "Failed to login.");
                } else {

                    LOGGER.info("XENTRY.LOGINCORE.0071", "LoginService: Authentification succeeded.");

                    // Wait for User Information Service to become available
                    if (uisListener != null) {
                        // Blocks for at most 10 seconds; after a timeout the method still logs
                        // success and returns normally.
                        uisListener.waitForNotification();
                    }
                }
            }
        } finally {
            if (uis != null) {
                // The unregister runs on every path, including the cancel and failure exceptions and
                // an exception from triggerLogin.
                uis.unregister(uisListener);
            }
        }

        LOGGER.info("XENTRY.LOGINCORE.0072",
                "LoginService: Authentification succeeded - User available.");

    }

    @Override
    public void doLogout() {
        AuthenticationManager.getInstance().logout();
        IntegrationFrameManager.getInstance().logout();
    }

    /**
     * One-shot latch: the flag is never reset, so each doLogin creates a fresh instance.
     */
    private static class UISListener implements UserInformationListener {

        /**
         * Ten seconds in milliseconds, the unit Object.wait expects.
         */
        private static final int MAX_WAITING_TIME = 10 * 1000;

        private boolean notified;

        @Override
        public void onUserInfoChangingEvent(UserInformationEvent e) {
            // Events with an empty user id do not wake the waiting thread.
            if (!StringUtilities.isEmptyString(e.getUserId())) {
                synchronized (this) {
                    notified = true;
                    this.notifyAll();
                }
            }
        }

        /**
         * Waits for information to be set or timeout.
         */
        void waitForNotification() {
            synchronized (this) {
                try {
                    // A notify sent before this wait starts has already set the flag.
                    if (!notified) {
                        // Returns after one timed wait, whether woken by the listener or by the
                        // timeout.
                        this.wait(MAX_WAITING_TIME);
                    }
                } catch (InterruptedException e) {
                    // restore the interrupt flag
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public Map.Entry<String, String> getHashedPassword() {
        return runtimeLogin.getStoredHash();
    }

    @Override
    public void checkOidcTokenValidity() {
        // An IDE login part takes priority, and its token is copied into the AuthenticationManager
        // only when it reports validity. Without one, RuntimeLogin is checked only in state 2, so
        // offline or logged-out states make no check.
        if (ideLogin != null) {
            if (ideLogin.checkOidcTokenValidity()) {
                AuthenticationManager.getInstance().setOAuthToken(ideLogin.getOauthToken());
            }
        } else if (runtimeLogin.getLoginState() == 2) {
            runtimeLogin.checkOidcTokenValidity();
        }
    }

    /**
     * Reads the early login flag.
     */
    private class ReadTask implements Runnable {
        /**
         * Written by run and read by isEarlyLoginEnabled after run or runAndWait has finished.
         */
        private boolean result;

        @Override
        public void run() {
            // Default true: an absent or unreadable expression means early login is enabled.
            result = readConfiguration(earlyLoginEnable, true);
        }
    }

    @Override
    public boolean isEarlyLoginEnabled() {
        ReadTask task = new ReadTask();
        // The configuration is read on the work thread: directly when already there, otherwise by
        // blocking until the task has run there.
        if (WorkUtilities.isWorkThread()) {
            task.run();
        } else {
            try {
                WorkUtilities.getInstance().runAndWait(task, false);
            } catch (InvocationTargetException | InterruptedException e) {
                // Early login is treated as enabled if the flag can't be read
                return true;
            }
        }
        return task.result;
    }

    /**
     * Sets IDE login part from Integration Frame
     * @param ideLogin {@link IdeLoginPart} implementation
     */
    public void setIdeLoginPart(IdeLoginPart ideLogin) {
        this.ideLogin = ideLogin;
    }

    /**
     * Verifies if it is allowed to do the internal login
     * @return true, if is allowed
     */
    private boolean isInternalLoginAllowed() {
        // Both gates must pass: the startup property must be true (default false), and the GSS key
        // must then hold a non-empty expression URL that evaluates to true. A missing GSS value
        // gives false.
        if (PropertyManager.getBooleanProperty(STARTUP_ALLOWED_INTERNAL_LOGIN_KEY,
                ALLOWED_INTERNAL_LOGIN_DEF_VALUE)) {
            String config = getGssConfiguration(GSS_ALLOWED_INTERNAL_LOGIN_KEY);
            if (!StringUtilities.isEmptyString(config)) {
                return readConfiguration(config, ALLOWED_INTERNAL_LOGIN_DEF_VALUE);
            }
        }
        return false;
    }
    
    /**
     * Return true if a cancel button should be available in the login plugin.
     * The cancel button is controlled by the GSS key
     * {@link LoginServiceImpl#GSS_CANCEL_ALLOWED_KEY} and alternatively by an external
     * login in process that forces the cancel to be available.
     *
     * @return true if the cancel button has to be active, false otherwise.
     */
    public boolean isCancelAllowed() {
        if (cancelAllowedCache == null) {
            // Try to get the information from GSS
            String cancelAllowedConfiguration = getGssConfiguration(GSS_CANCEL_ALLOWED_KEY);
            // An absent or empty setting means cancel is allowed.
            if (StringUtilities.isEmptyString(cancelAllowedConfiguration)) {
                cancelAllowedCache = CANCEL_ALLOWED_DEF_VALUE;
            } else {
                cancelAllowedCache = readConfiguration(cancelAllowedConfiguration,
                        CANCEL_ALLOWED_DEF_VALUE);
            }
        }
        // Example: the GSS expression evaluates false, so cancelAllowedCache is false; during an
        // MFA login externalLoginInProcess is true, so cancel is still offered.
        return cancelAllowedCache || externalLoginInProcess;
    }

    /**
     * Retrieve GSS configuration for key
     * @param gssKey key for GSS
     * @return configuration or <code>null</code> on {@link ServiceNotFoundException} or unknown
     *         configuration
     */
    private String getGssConfiguration(String gssKey) {
        String gssSetting;
        try {
            // A missing settings service gives null, which callers treat like an absent key.
            gssSetting = IntegrationFrameManager.getSettingsService().getSystemSetting(
                    gssKey);
        } catch (ServiceNotFoundException e) {
            gssSetting = null;
            ApplicationLogger.getLogger(RuntimeLoginDialog.class).error(
                    "XENTRY.LOGINCORE.0061",
                    "Can't get GSS, default value will be used for cancel button.", e);
        }
        return gssSetting;
    }

    /**
     * Try to load a Expression object from a configuration. If no {@link Expression} can be
     * evaluated, returns the default value. In other case it returns the evaluated expression.
     *
     * @param allowedConfigurationValue URL of the {@link Expression} relative to the session root
     * @param defaultValue value used if no expression can be evaluated
     * @return the evaluated expression or the default value
     */
    public static boolean readConfiguration(String allowedConfigurationValue, boolean defaultValue) {
        Session session;
        try {
            // Falls back to defaultValue with a warning when there is no session, no ObjectCache
            // service, or the loaded content is not an Expression; a malformed URL or missing
            // target is logged as an error and also gives defaultValue. Other runtime exceptions
            // are not caught.
            session = Base.getDevelopmentEnvironment();
            ObjectCache objectCache = session != null ? (ObjectCache) session
                    .getService(ObjectCache.class) : null;
            if (objectCache != null) {
                // The value is resolved against the session root, so a relative path is joined to
                // it while an absolute URL replaces it.
                URL confUrl = new URL(session.getRoot(), allowedConfigurationValue);
                Expression allowedExpression = (Expression) Base.getInstanceOf(objectCache
                        .getContent(confUrl), Expression.class);
                if (allowedExpression != null) {
                    return allowedExpression.getBooleanValue();
                }
            }
            LOGGER.warn("XENTRY.LOGINCORE.0097",
                    "No Sesssion, ObjectCache or Expresion is available");
        } catch (MalformedURLException | TargetNotFoundException e) {
            LOGGER.error("XENTRY.LOGINCORE.0096",
                    "Problem evaluating expression with "
                            + allowedConfigurationValue);
        }

        return defaultValue;
    }
}
