/*
 * Runs the user information service against StubServers, set up as UserInfoExample does, with one
 * server pair for the whole class and a new service and alice token before each test. The tests
 * cover reading user and company data, cached roles and login checks, offline storage, login and
 * logout events, socket commands and an unreachable server.
 */
package com.beltefen.indiaes.service.userinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.service.interfaces.consumer.XentryConsumerException;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

import example.UserInfoExample;
import stubserver.StubServers;

/** User information jobs against the stand-in server, set up as the host does. */
class UserInfoServiceImplTest {
    /**
     * Started once for all tests; only the service is created anew for each test.
     */
    private static StubServers servers;
    private UserInfoServiceImpl uis;

    @BeforeAll
    static void startServers() throws Exception {
        servers = new StubServers(0, 0);
    }

    @AfterAll
    static void stopServers() {
        servers.stop();
    }

    @BeforeEach
    void setUp() {
        uis = UserInfoExample.setUp(servers.getUisPort(), servers.getOidcPort(), new Properties());
        // AuthenticationManager is one shared instance, so the token is set again before each test
        // and tests that clear it do not affect later ones.
        AuthenticationManager.getInstance().setOAuthToken(servers.login("alice", "secret"));
    }

    @Test
    void userDataIsReadFromServer() throws Exception {
        assertTrue(uis.getUserData().contains("<userID>alice</userID>"));
        assertEquals("alice", uis.getId());
        assertEquals("Smith", uis.getName());
        assertEquals("Alice", uis.getFirstName());
        assertEquals("+49 711 100", uis.getTelNo());
        assertEquals("+49 711 101", uis.getFaxNo());
        assertEquals("alice@example.com", uis.getEMail());
    }

    @Test
    void rolesAreAskedOnlyWhenLoggedInAndCached() throws Exception {
        // Roles are answered only once user data has been read, so this is false before
        // getUserData.
        assertFalse(uis.isUserInRole("diagnosis"));
        uis.getUserData();
        assertTrue(uis.isUserInRole("diagnosis"));
        assertFalse(uis.isUserInRole("admin"));
        AuthenticationManager.getInstance().setOAuthToken(null);
        // Still true with the token gone, because the role answer comes from the cached data
        // rather than a new request.
        assertTrue(uis.isUserInRole("diagnosis"));
    }

    @Test
    void loginStateIsCheckedAtServerAfterTokenValidity() throws Exception {
        assertFalse(uis.isUserLoggedIn());
        uis.getUserData();
        // A validity in the future makes the service report logged in without asking the server,
        // even with no token.
        uis.setLastTokenValidity(System.currentTimeMillis() + 60_000);
        AuthenticationManager.getInstance().setOAuthToken(null);
        assertTrue(uis.isUserLoggedIn());
        uis.setLastTokenValidity(0);
        // Validity 0 lies in the past, so the service asks the server, and without a token the
        // answer is false.
        assertFalse(uis.isUserLoggedIn());
        uis.logout();
        // Logout leaves an empty id, not null.
        assertEquals("", uis.getId());
    }

    @Test
    void refreshWithoutTokenFailsAuthentication() throws Exception {
        AuthenticationManager.getInstance().setOAuthToken(null);
        assertThrows(AuthenticationFailedException.class, uis::refresh);
    }

    @Test
    void companyInfoIsParsedWithLineBreaksReplaced() throws Exception {
        uis.getUserData();
        List<CompanyInfo> companies = uis.getCompanyInfo();
        assertEquals(1, companies.size());
        CompanyInfo c = companies.get(0);
        assertEquals("100200300", c.getCompanyId());
        assertEquals("Example Motors, Main Workshop", c.getOutletName());
        assertEquals("Stuttgart", c.getOutletCity());
        assertEquals("DE", c.getOutletCountry());
    }

    @Test
    void dummyCompanyInfoComesFromSystemProperty() throws Exception {
        // The property alone yields two companies, without reading user data first; clearing it in
        // finally keeps it from leaking into other tests in the same JVM.
        System.setProperty("dummyCompanyInfo", "2");
        try {
            assertEquals(2, uis.getCompanyInfo().size());
        } finally {
            System.clearProperty("dummyCompanyInfo");
        }
    }

    @Test
    void offlineUserIsRestoredFromStorage() throws Exception {
        Properties storage = new Properties();
        uis.storeUserInfoForOffline(storage);
        uis.logout();
        // With the token cleared, the restored user can only come from storage.
        AuthenticationManager.getInstance().setOAuthToken(null);
        uis.configureOfflineUser("alice", storage);
        assertTrue(uis.isOfflineAuhtenticated());
        assertEquals("Alice", uis.getFirstName());
        assertTrue(uis.isUserInRole("flashing"));
        assertFalse(uis.isUserInRole("admin"));
        assertEquals("Example Motors, Main Workshop", uis.getCompanyInfo().get(0).getOutletName());
    }

    @Test
    void loginEventRefreshesAndNotifiesListenersLogoutClears() throws Exception {
        CompletableFuture<String> user = new CompletableFuture<>();
        // below the host's listener (1), which keeps the user for offline use, so logout comes after it
        uis.register(e -> user.complete(e.getUserId()), 0);
        // State 2 is an online login, which makes the service refresh and then notify its
        // listeners with the user id.
        AuthenticationManager.getInstance().handleLoginState(2, null);
        // The future with a timeout waits for the notification without hanging the test if it
        // never comes.
        assertEquals("alice", user.get(10, TimeUnit.SECONDS));
        CompletableFuture<String> cleared = new CompletableFuture<>();
        uis.register(e -> cleared.complete(e.getUserId()));
        AuthenticationManager.getInstance().logout();
        // The logout notification carries an empty user id.
        assertEquals("", cleared.get(10, TimeUnit.SECONDS));
        assertFalse(uis.isOnlineAuhtenticated());
    }

    @Test
    void socketCommands() throws Exception {
        assertTrue(uis.isConsumable("UIS"));
        assertFalse(uis.isConsumable("XYZ"));
        assertTrue(uis.consume("GETUSERDATA").contains("<userEMail>alice@example.com</userEMail>"));
        assertEquals("TRUE", uis.consume("ISUSERINROLE:flashing"));
        assertEquals("FALSE", uis.consume("ISUSERINROLE:admin"));
        // A role name with a space and the LOGOUT command both raise XentryConsumerException.
        assertThrows(XentryConsumerException.class, () -> uis.consume("ISUSERINROLE:a b"));
        assertThrows(XentryConsumerException.class, () -> uis.consume("LOGOUT"));
    }

    @Test
    void socketCommandReportsMissingLogin() {
        AuthenticationManager.getInstance().setOAuthToken(null);
        assertThrows(XentryConsumerException.class, () -> uis.consume("GETUSERDATA"));
    }

    @Test
    void urlAttributeWinsOverSettingsAndServerDownIsReported() {
        AttributesImpl attributes = new AttributesImpl();
        // The test expects this address to fail, which also shows that the url attribute replaced
        // the working server address from the settings.
        attributes.addAttribute("", "url", "url", "CDATA", "http://127.0.0.1:1/xdiag/uis");
        uis.initialize(attributes);
        assertThrows(UserInformationException.class, uis::getUserData);
    }
}
