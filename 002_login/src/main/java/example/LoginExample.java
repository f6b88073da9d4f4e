/*
 * Start example for the login service: does the host's part (settings, services) against the
 * stand-in servers on 127.0.0.1, then logs in through the login dialog and prints the result.
 * Arguments: "external" logs in through the system browser, "offline" stops the login server
 * first (an online login must have stored the password hash before).
 */
package example;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.XentryContext;
import com.beltefen.indiaes.service.interfaces.browser.BrowserService;
import com.beltefen.indiaes.service.login.LoginServiceImpl;
import com.beltefen.indiaes.service.userinfo.UserInfoServiceImpl;
import com.beltefen.xentry.XentryGUIManager;
import com.teradyne.ds.gradex.base.WorkUtilities;

import java.util.Properties;

import javax.swing.JFrame;

import stubserver.StubServers;

public final class LoginExample {
    private LoginExample() {
    }

    /** Registers the user information and login services; external chooses login in the system browser. */
    public static LoginServiceImpl setUp(int uisPort, int oidcPort, boolean external) {
        Properties settings = new Properties();
        settings.setProperty("auth.login.oidc.clientid", "diagnosis");
        settings.setProperty("auth.login.external.clientid", "diagnosis-external");
        settings.setProperty("auth.login.external.logoutenable", "false");
        settings.setProperty("auth.login.offline.store", "target/offlineLogin.properties");
        // login in the dialog needs the startup property and an expression that allows it
        System.setProperty("allowInternalLogin", String.valueOf(!external));
        settings.setProperty("auth.login.internallogin.allowed", "config/internalLogin.properties");
        settings.setProperty("auth.login.dialog.text.1", "config/loginText.properties");
        settings.setProperty("auth.login.dialog.link.1", "config/helpLink.properties");
        UserInfoServiceImpl uis = UserInfoExample.setUp(uisPort, oidcPort, settings);
        LoginServiceImpl login = new LoginServiceImpl();
        IntegrationFrameManager.getInstance().register("LoginService", login);
        IntegrationFrameManager.getInstance().register("BrowserService", new BrowserService() {
            public void setUrl(String url) {
                System.out.println("Browser shows " + url);
            }

            public void start(XentryContext context, Object arguments) {
            }

            public void refresh() {
            }
        });
        if (external) {
            login.setMfaRequired(true);
        }
        login.initialize(null);
        return login;
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        StubServers servers = new StubServers(0, 0);
        LoginServiceImpl login = setUp(servers.getUisPort(), "offline".equals(mode) ? 1 : servers.getOidcPort(),
                "external".equals(mode));
        // the host application's main window, to which the login dialog is sized
        JFrame mainWindow = new JFrame("Diagnosis");
        mainWindow.setSize(1024, 768);
        mainWindow.setVisible(true);
        XentryGUIManager.getInstance().setParentWindow(mainWindow);
        WorkUtilities.getInstance().runAndWait(() -> {
            try {
                login.doLogin();
                UserInfoServiceImpl uis = (UserInfoServiceImpl) IntegrationFrameManager.getInstance()
                        .getService("UserInformationService");
                System.out.println("Logged in: " + uis.getId() + " (" + uis.getFirstName() + " " + uis.getName() + ")");
                System.out.println("Stored hash for " + login.getHashedPassword());
            } catch (Exception e) {
                System.out.println("Login ended: " + e);
            }
        }, false);
        servers.stop();
        System.exit(0);
    }
}
