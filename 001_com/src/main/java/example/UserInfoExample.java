/*
 * Start example for the user information service: does the host's part (settings, services,
 * login token) against the stand-in servers on 127.0.0.1 and runs the service's jobs, then the
 * company selection and the ReadUserInfoValue atom as the designer runtime hosts it.
 */
package example;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.beltefen.indiaes.service.interfaces.globalsettings.StarModeSettingsService;
import com.beltefen.indiaes.service.interfaces.httpclient.HttpClientService;
import com.beltefen.indiaes.service.userinfo.CompanyInfo;
import com.beltefen.indiaes.service.userinfo.UserInfoServiceImpl;
import com.ixtatia.xentry.uis.ReadUserInfoValue;
import com.teradyne.ds.io.ModelInput;
import com.teradyne.ds.io.ModelOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.xml.sax.helpers.AttributesImpl;

import stubserver.StubServers;

public final class UserInfoExample {
    private UserInfoExample() {
    }

    /** Registers the host services and the user information service, with the servers at the given ports. */
    public static UserInfoServiceImpl setUp(int uisPort, int oidcPort, Properties extra) {
        Properties settings = new Properties();
        // Network application 50 points at the user information server port, and 51, the login
        // server id that RuntimeLoginThreadTask uses, points at the OIDC port.
        settings.setProperty("system.network.application.50", "http://127.0.0.1:" + uisPort);
        settings.setProperty("system.network.application.51", "http://127.0.0.1:" + oidcPort);
        settings.setProperty("system.userinfo.baseurl", "/xdiag/uis");
        // The extra properties are added last, so any key they share with the defaults above
        // replaces the default; LoginExample passes its login settings this way.
        settings.putAll(extra);
        GlobalSettingsService gss = new GlobalSettingsService(settings);
        IntegrationFrameManager frame = IntegrationFrameManager.getInstance();
        frame.register("GlobalSettingsService", gss);
        frame.register("StarModeSettingsService", new StarModeSettingsService(gss));
        frame.register("HttpClientService", new HttpClientService());
        UserInfoServiceImpl uis = new UserInfoServiceImpl();
        // Empty attributes carry no url attribute, so the server address comes from the settings;
        // a url attribute would take precedence, as the test with port 1 shows.
        uis.initialize(new AttributesImpl());
        frame.register("UserInformationService", uis);
        // Without this listener, login and logout events from AuthenticationManager do not reach
        // the service, so it would neither refresh on login nor clear on logout.
        AuthenticationManager.getInstance().addLoginListener(uis.getLoginListener());
        return uis;
    }

    public static void main(String[] args) throws Exception {
        // The ports actually used are read back through getUisPort and getOidcPort, so nothing
        // below relies on the 0 arguments.
        StubServers servers = new StubServers(0, 0);
        try {
            run(servers, args);
        } catch (AuthenticationFailedException e) {
            System.out.println("Login refused: " + e.getMessage());
        } finally {
            servers.stop();
        }
    }

    private static void run(StubServers servers, String[] args) throws Exception {
        UserInfoServiceImpl uis = setUp(servers.getUisPort(), servers.getOidcPort(), new Properties());
        String user = args.length > 0 ? args[0] : "alice";
        // The token from the login server is set before any service call, because the service's
        // server requests need it; without a token GETUSERDATA fails.
        AuthenticationManager.getInstance().setOAuthToken(servers.login(user, args.length > 1 ? args[1] : "secret"));
        // getUserData runs first because isUserInRole answers false until user data has been read.
        System.out.println("User data: " + uis.getUserData());
        System.out.println("Id " + uis.getId() + ", name " + uis.getFirstName() + " " + uis.getName() + ", tel "
                + uis.getTelNo() + ", fax " + uis.getFaxNo() + ", e-mail " + uis.getEMail());
        System.out.println("In role diagnosis: " + uis.isUserInRole("diagnosis") + ", admin: " + uis.isUserInRole("admin"));
        System.out.println("Logged in: " + uis.isUserLoggedIn());
        for (CompanyInfo c : uis.getCompanyInfo()) {
            System.out.println("Company " + c.getCompanyId() + " outlet " + c.getOutletId() + ": " + c.getOutletName()
                    + ", " + c.getOutletStreet() + ", " + c.getOutletZipCode() + " " + c.getOutletCity());
        }
        // The check keeps get(0) from throwing on an empty company list.
        if (!uis.getCompanyInfo().isEmpty()) {
            // The first outlet is taken as the user's choice; it must be stored before runAtom,
            // whose company source reads these options.
            storeChosenOutlet(uis.getCompanyInfo().get(0));
        }
        runAtom();
        // Socket commands return text: GETUSERDATA gives the user data XML and ISUSERINROLE gives
        // TRUE or FALSE.
        System.out.println("Socket GETUSERDATA: " + uis.consume("GETUSERDATA"));
        System.out.println("Socket ISUSERINROLE:flashing: " + uis.consume("ISUSERINROLE:flashing"));
        Properties offline = new Properties();
        // The user is stored before logout, since logout clears the service's user data.
        uis.storeUserInfoForOffline(offline);
        uis.logout();
        // Restores the user from the stored properties alone, so the roles and companies printed
        // next come from storage.
        uis.configureOfflineUser(user, offline);
        System.out.println("Offline user " + uis.getId() + " in role diagnosis: " + uis.isUserInRole("diagnosis")
                + ", companies " + uis.getCompanyInfo().size());
    }

    /** The host's company selection: the chosen outlet becomes the CompanyInfo user options. */
    private static void storeChosenOutlet(CompanyInfo c) {
        // The node is derived from the package of CompanyInfo plus the name CompanyInfo, the same
        // node the atom's company source reads; Preferences.put throws NullPointerException on a
        // null value, so every outlet value must be non-null here.
        Preferences options = Preferences.userNodeForPackage(CompanyInfo.class).node("CompanyInfo");
        options.put("companyId", c.getCompanyId());
        options.put("outletId", c.getOutletId());
        options.put("outletName", c.getOutletName());
        options.put("outletZipCode", c.getOutletZipCode());
        options.put("outletCity", c.getOutletCity());
        options.put("outletStreet", c.getOutletStreet());
        options.put("outletPostOfficeBox", c.getOutletPostOfficeBox());
        options.put("outletRegion", c.getOutletRegion());
        options.put("outletCode", c.getOutletCode());
        options.put("outletCountry", c.getOutletCountry());
    }

    /** The designer runtime's part: the ReadUserInfoValue atom gives each kind of both sources, then is saved and loaded. */
    private static void runAtom() throws Exception {
        ReadUserInfoValue atom = new ReadUserInfoValue();
        for (String source : List.of("u", "c")) {
            atom.setValueSource(source);
            // The kinds are read again for each source because setting a source changes the
            // offered kinds and clears the chosen kind.
            for (Map.Entry<String, String> kind : atom.getValueKinds().entrySet()) {
                atom.setValueKind(kind.getKey());
                System.out.println("Atom " + kind.getValue() + ": " + atom.getStringValue());
            }
        }
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The nucleus writes the atom passed to it, so the loaded atom gets the source and kind
        // last set in the loop.
        atom.getNucleus().writeObject(new ModelOutput(saved), atom);
        ReadUserInfoValue loaded = new ReadUserInfoValue();
        loaded.getNucleus().readObject(new ModelInput(new ByteArrayInputStream(saved.toByteArray())), loaded);
        System.out.println("Loaded atom " + loaded.getValueSource() + "/" + loaded.getValueKind() + ": "
                + loaded.getStringValue());
    }
}
