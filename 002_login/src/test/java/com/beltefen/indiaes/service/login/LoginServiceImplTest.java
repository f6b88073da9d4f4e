/*
 * Drives LoginServiceImpl's login jobs end to end against stub servers that all tests share and
 * that start once per class. Each test runs doLogin on the work thread from a pool thread through
 * call, so the test thread stays free to work the Swing dialog. The test thread finds the dialog's
 * controls through waitFor and collect, fills or closes the dialog, and then checks the outcome in
 * the singleton IntegrationFrameManager and AuthenticationManager. Because that state outlives a
 * test, every test is followed by a logout of both the login service and the authentication
 * manager.
 */
package com.beltefen.indiaes.service.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.service.interfaces.login.UserCancelException;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;
import com.teradyne.ds.gradex.base.WorkUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import example.LoginExample;
import stubserver.StubServers;

/** Login jobs through the dialog, as the host starts them; needs a display (Xvfb). */
class LoginServiceImplTest {
    /**
     * Shared by all tests; the ports are read back through getUisPort and getOidcPort rather than
     * fixed here.
     */
    private static StubServers servers;

    @BeforeAll
    static void startServers() throws Exception {
        servers = new StubServers(0, 0);
    }

    @AfterAll
    static void stopServers() {
        servers.stop();
    }

    @AfterEach
    void logout() throws Exception {
        // The login service is logged out on the work thread, where doLogin also runs. The
        // authentication manager is logged out afterwards, so no token or state carries into the
        // next test.
        onWorkThread(() -> {
            IntegrationFrameManager.getInstance().getServiceSafe("LoginService", LoginServiceImpl.class).logout();
            return null;
        });
        AuthenticationManager.getInstance().logout();
    }

    private LoginServiceImpl setUp(int oidcPort, boolean external) throws Exception {
        // The user information port always comes from the shared servers. Only the provider port
        // varies, so the offline test can pass 1 in place of the provider's port.
        return LoginExample.setUp(servers.getUisPort(), oidcPort, external);
    }

    /**
     * Runs the callable on the work thread and waits up to 60 seconds. A TimeoutException then
     * reaches the caller instead of a result.
     */
    static <T> T onWorkThread(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        WorkUtilities.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    /** Components of the given type inside the visible login dialog, after waiting for them. */
    static <T extends Component> List<T> waitFor(Class<T> type, boolean inBrowser, int count) throws Exception {
        // Polls up to 200 times, 100 ms apart, which is about 20 seconds before giving up.
        for (int i = 0; i < 200; i++) {
            List<T> found = new ArrayList<>();
            // The window tree is read on the Swing event thread so it does not change during the
            // walk.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof RuntimeLoginDialog && w.isShowing()) {
                        collect(((RuntimeLoginDialog) w).getContentPane(), type, inBrowser, false, found);
                    }
                }
            });
            // Needs at least count matches, not exactly count. The provider form asks for 2
            // JTextFields because its JPasswordField is also a JTextField.
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " in the login dialog");
    }

    /**
     * Walks the tree depth first. The pane flag turns true at a JEditorPane and stays true for
     * everything below it. A component matches only when that flag equals inBrowser, so true
     * selects the embedded HTML form, including the JEditorPane itself, and false selects the
     * dialog's own controls.
     */
    private static <T extends Component> void collect(Component c, Class<T> type, boolean inBrowser, boolean inPane,
            List<T> found) {
        boolean pane = inPane || c instanceof JEditorPane;
        if (type.isInstance(c) && c.isShowing() && pane == inBrowser) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, inBrowser, pane, found);
            }
        }
    }

    static void fillProviderForm(String user, String password) throws Exception {
        JPasswordField pw = waitFor(JPasswordField.class, true, 1).get(0);
        // The first text field that is not the password field is taken as the user name field.
        JTextField name = waitFor(JTextField.class, true, 2).stream().filter(f -> !(f instanceof JPasswordField))
                .findFirst().get();
        // The submit button is the first button found inside the pane, in walk order.
        AbstractButton submit = waitFor(AbstractButton.class, true, 1).get(0);
        // Text is filled and the button clicked in one event-thread task, so the click sees both
        // values.
        SwingUtilities.invokeAndWait(() -> {
            name.setText(user);
            pw.setText(password);
            submit.doClick();
        });
    }

    /** Closes the login dialog from its window frame, as a user would to cancel. */
    static void closeDialog() throws Exception {
        // Waits until the HTML pane shows, so the close event reaches a dialog that is fully up.
        waitFor(JEditorPane.class, true, 1);
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof RuntimeLoginDialog && w.isShowing()) {
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
            }
        });
    }

    @Test
    void doLoginThroughProviderFormLogsUserInAndStoresHash() throws Exception {
        LoginServiceImpl login = setUp(servers.getOidcPort(), false);
        // supplyAsync runs call on a pool thread, which blocks in onWorkThread until doLogin ends,
        // while this thread fills the form.
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> call(login));
        fillProviderForm("alice", "secret");
        assertEquals("ok", done.get(60, TimeUnit.SECONDS));
        assertTrue(AuthenticationManager.getInstance().getAuthenticationState().authenticated());
        UserInformationService uis = IntegrationFrameManager.getInstance().getServiceSafe("UserInformationService",
                UserInformationService.class);
        assertEquals("alice", uis.getId());
        // The key of the stored hash is the user name as typed.
        assertEquals("alice", login.getHashedPassword().getKey());
        assertTrue(AuthenticationManager.getInstance().getOAuthToken().startsWith("Bearer "));

        // The refresh token is kept before logout, to be replayed against the provider below.
        String refresh = AuthenticationManager.getInstance().getRefreshToken();
        assertNotNull(refresh);
        // logout runs here mid-test and again after the test.
        logout();
        HttpPost post = new HttpPost("http://127.0.0.1:" + servers.getOidcPort() + "/as/token.oauth2");
        post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("grant_type", "refresh_token"),
                new BasicNameValuePair("refresh_token", refresh))));
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse r = client.execute(post)) {
            // A refresh token issued before logout is expected to be refused with status 400.
            assertEquals(400, r.getStatusLine().getStatusCode());
        }
    }

    @Test
    void wrongPasswordKeepsFormAndCancelEndsLogin() throws Exception {
        LoginServiceImpl login = setUp(servers.getOidcPort(), false);
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> call(login));
        fillProviderForm("alice", "wrong");
        // Gives the provider time to answer the wrong password. The second fillProviderForm then
        // works only if the form is shown again.
        Thread.sleep(500);
        fillProviderForm("alice", "wrong again");
        assertTrue(!done.isDone());
        closeDialog();
        // On cancel, call returns the class of the ExecutionException's cause, so the comparison
        // is with UserCancelException.class.
        assertEquals(UserCancelException.class, done.get(60, TimeUnit.SECONDS));
    }

    @Test
    void offlineLoginAcceptsOnlyPasswordOfLastOnlineLogin() throws Exception {
        LoginServiceImpl login = setUp(servers.getOidcPort(), false);
        // The online login for bob must succeed first, so that his hash and user information exist
        // for the offline login.
        CompletableFuture<Object> online = CompletableFuture.supplyAsync(() -> call(login));
        fillProviderForm("bob", "builder");
        assertEquals("ok", online.get(60, TimeUnit.SECONDS));
        logout();

        // With port 1 as the provider port, the dialog is expected to show its offline form of
        // plain Swing fields outside any JEditorPane.
        LoginServiceImpl offline = setUp(1, false);
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> call(offline));
        List<JTextField> fields = waitFor(JTextField.class, false, 2);
        assertTrue(waitFor(JLabel.class, false, 1).stream()
                .anyMatch(l -> String.valueOf(l.getText()).contains("Log in with your workshop account.")));
        assertTrue(waitFor(AbstractButton.class, false, 1).stream()
                .anyMatch(b -> String.valueOf(b.getText()).contains("Forgot your password?")));
        // A wrong offline password leaves doLogin running, checked after a pause.
        enterAndClick(fields, "bob", "wrong", "Login");
        Thread.sleep(500);
        assertTrue(!done.isDone());
        enterAndClick(fields, "bob", "builder", "Login");
        // A null user only clicks the OK button, without touching the fields.
        enterAndClick(fields, null, null, "OK");
        assertEquals("ok", done.get(60, TimeUnit.SECONDS));
        assertEquals("bob", offline.getHashedPassword().getKey());
        assertEquals("bob", IntegrationFrameManager.getInstance()
                .getServiceSafe("UserInformationService", UserInformationService.class).getId());
    }

    @Test
    void authoredTextsAreEmptyWithoutSettingsOrForPrefixNotPrefetched() throws Exception {
        // With all services removed, the provider built below finds no settings.
        IntegrationFrameManager.getInstance().unregisterAll();
        // The private no-argument constructor, reached by reflection, gives a provider without
        // settings. That provider returns an empty list even after prefetching.
        Constructor<GssMessageProvider> withoutSettings = GssMessageProvider.class.getDeclaredConstructor();
        withoutSettings.setAccessible(true);
        GssMessageProvider provider = withoutSettings.newInstance();
        provider.prefetchTexts("auth.login.dialog.text");
        assertEquals(List.of(), provider.getTexts("auth.login.dialog.text"));
        // setUp registers the services again. The singleton then returns one text for the
        // prefetched key and an empty list for a key it never prefetched.
        setUp(servers.getOidcPort(), false);
        GssMessageProvider.getInstance().prefetchTexts("auth.login.dialog.text");
        assertEquals(1, GssMessageProvider.getInstance().getTexts("auth.login.dialog.text").size());
        assertEquals(List.of(), GssMessageProvider.getInstance().getTexts("auth.login.dialog.link"));
    }

    @Test
    void tokenResponseWithoutTokenTypeStillGivesToken() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/as/token.oauth2", exchange -> {
            // The answer holds access_token but no token_type.
            byte[] body = "{\"access_token\":\"abc\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        try {
            RuntimeLoginHandlerOIDC handler = new RuntimeLoginHandlerOIDC();
            handler.configure(null);
            handler.setHttpClient(HttpClients.createDefault());
            // loginServer is set directly so the handler talks to this local server.
            handler.loginServer = "http://127.0.0.1:" + provider.getAddress().getPort();
            assertTrue(handler.refreshToken("refresh"));
            // The token is token type, a space, then access token. A missing type gives the text
            // null, so the result is "null abc".
            assertEquals("null abc", handler.getOAuthToken());
        } finally {
            provider.stop(0);
        }
    }

    /**
     * Clicks the first enabled button outside the HTML pane whose text equals button exactly. It
     * retries up to 100 times, 100 ms apart, and each try may also wait inside waitFor.
     */
    private static void enterAndClick(List<JTextField> fields, String user, String password, String button)
            throws Exception {
        for (int i = 0; i < 100; i++) {
            for (AbstractButton b : waitFor(AbstractButton.class, false, 1)) {
                if (button.equals(b.getText()) && b.isEnabled()) {
                    SwingUtilities.invokeAndWait(() -> {
                        // fields index 0 is taken as the user name and index 1 as the password, in
                        // walk order.
                        if (user != null) {
                            fields.get(0).setText(user);
                            fields.get(1).setText(password);
                        }
                        b.doClick();
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No button " + button);
    }

    @Test
    void externalLoginCompletesThroughLoopbackServer() throws Exception {
        LoginServiceImpl login = setUp(servers.getOidcPort(), true);
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> call(login));
        // A button outside the pane shows that the dialog is up before the browser requests start.
        waitFor(AbstractButton.class, false, 1);
        // Redirects are not followed, so each Location header can be read and checked.
        try (CloseableHttpClient browser = HttpClients.custom().disableRedirectHandling().build()) {
            String failed;
            try (CloseableHttpResponse r = browser.execute(new HttpGet(
                    "http://127.0.0.1:9999/receiveXentryCode?error=access_denied"))) {
                failed = r.getFirstHeader("Location").getValue();
            }
            assertTrue(failed.startsWith("http://127.0.0.1:9999/authenticationFailed?error=access_denied"));
            // Spaces in the Location value are replaced with '+', since HttpGet does not accept a
            // URI that contains spaces.
            assertTrue(get(browser, failed.replace(' ', '+')).contains("The login failed."));
            // A failed callback leaves doLogin waiting for another attempt.
            assertTrue(!done.isDone());
            String start = get(browser, "http://127.0.0.1:9999/startXentryExternalLogin");
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(start);
            assertTrue(action.find());
            List<NameValuePair> form = new ArrayList<>();
            // Collects the hidden fields of the start page's form, so the provider gets them back
            // with the credentials.
            Matcher hidden = Pattern.compile("name= \"([^\"]+)\" value=\"([^\"]*)\"").matcher(start);
            while (hidden.find()) {
                form.add(new BasicNameValuePair(hidden.group(1), hidden.group(2)));
            }
            form.add(new BasicNameValuePair("username", "alice"));
            form.add(new BasicNameValuePair("password", "secret"));
            HttpPost post = new HttpPost("http://127.0.0.1:" + servers.getOidcPort() + "/as/login");
            post.setEntity(new UrlEncodedFormEntity(form));
            String receive;
            try (CloseableHttpResponse r = browser.execute(post)) {
                receive = r.getFirstHeader("Location").getValue();
            }
            // A successful provider login redirects to the loopback callback with a code.
            // Following that link finishes the login.
            assertTrue(receive.startsWith("http://127.0.0.1:9999/receiveXentryCode?code="));
            assertTrue(get(browser, receive).contains("The login is complete."));
        }
        assertEquals("ok", done.get(60, TimeUnit.SECONDS));
        assertEquals("alice", IntegrationFrameManager.getInstance()
                .getServiceSafe("UserInformationService", UserInformationService.class).getId());
    }

    /**
     * Returns the body as text and closes the response before returning.
     */
    private static String get(CloseableHttpClient client, String url) throws Exception {
        try (CloseableHttpResponse r = client.execute(new HttpGet(url))) {
            return EntityUtils.toString(r.getEntity());
        }
    }

    /**
     * Returns "ok" when doLogin returns normally and the cause's class when it throws. For
     * anything else, such as a timeout or an interrupt, it returns the exception itself, so
     * assertEquals shows what came back.
     */
    private static Object call(LoginServiceImpl login) {
        try {
            onWorkThread(() -> {
                login.doLogin();
                return null;
            });
            return "ok";
        } catch (ExecutionException e) {
            return e.getCause().getClass();
        } catch (Exception e) {
            return e;
        }
    }
}
