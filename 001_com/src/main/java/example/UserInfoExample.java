/*
 * Start example for the user information service: does the host's part (settings, services,
 * login token) against the stand-in servers on 127.0.0.1 and runs the service's jobs.
 */
package example;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.beltefen.indiaes.service.interfaces.globalsettings.StarModeSettingsService;
import com.beltefen.indiaes.service.interfaces.httpclient.HttpClientService;
import com.beltefen.indiaes.service.userinfo.CompanyInfo;
import com.beltefen.indiaes.service.userinfo.UserInfoServiceImpl;

import java.util.Properties;

import org.xml.sax.helpers.AttributesImpl;

import stubserver.StubServers;

public final class UserInfoExample {
    private UserInfoExample() {
    }

    /** Registers the host services and the user information service, with the servers at the given ports. */
    public static UserInfoServiceImpl setUp(int uisPort, int oidcPort, Properties extra) {
        Properties settings = new Properties();
        settings.setProperty("system.network.application.50", "http://127.0.0.1:" + uisPort);
        settings.setProperty("system.network.application.51", "http://127.0.0.1:" + oidcPort);
        settings.setProperty("system.userinfo.baseurl", "/xdiag/uis");
        settings.putAll(extra);
        GlobalSettingsService gss = new GlobalSettingsService(settings);
        IntegrationFrameManager frame = IntegrationFrameManager.getInstance();
        frame.register("GlobalSettingsService", gss);
        frame.register("StarModeSettingsService", new StarModeSettingsService(gss));
        frame.register("HttpClientService", new HttpClientService());
        UserInfoServiceImpl uis = new UserInfoServiceImpl();
        uis.initialize(new AttributesImpl());
        frame.register("UserInformationService", uis);
        AuthenticationManager.getInstance().addLoginListener(uis.getLoginListener());
        return uis;
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(0, 0);
        UserInfoServiceImpl uis = setUp(servers.getUisPort(), servers.getOidcPort(), new Properties());
        String user = args.length > 0 ? args[0] : "alice";
        AuthenticationManager.getInstance().setOAuthToken(servers.login(user, args.length > 1 ? args[1] : "secret"));
        System.out.println("User data: " + uis.getUserData());
        System.out.println("Id " + uis.getId() + ", name " + uis.getFirstName() + " " + uis.getName() + ", tel "
                + uis.getTelNo() + ", fax " + uis.getFaxNo() + ", e-mail " + uis.getEMail());
        System.out.println("In role diagnosis: " + uis.isUserInRole("diagnosis") + ", admin: " + uis.isUserInRole("admin"));
        System.out.println("Logged in: " + uis.isUserLoggedIn());
        for (CompanyInfo c : uis.getCompanyInfo()) {
            System.out.println("Company " + c.getCompanyId() + " outlet " + c.getOutletId() + ": " + c.getOutletName()
                    + ", " + c.getOutletStreet() + ", " + c.getOutletZipCode() + " " + c.getOutletCity());
        }
        System.out.println("Socket GETUSERDATA: " + uis.consume("GETUSERDATA"));
        System.out.println("Socket ISUSERINROLE:flashing: " + uis.consume("ISUSERINROLE:flashing"));
        Properties offline = new Properties();
        uis.storeUserInfoForOffline(offline);
        uis.logout();
        uis.configureOfflineUser(user, offline);
        System.out.println("Offline user " + uis.getId() + " in role diagnosis: " + uis.isUserInRole("diagnosis")
                + ", companies " + uis.getCompanyInfo().size());
        servers.stop();
    }
}
