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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.LoginExample;
import stubserver.StubServers;

/** Login jobs through the dialog, as the host starts them; needs a display (Xvfb). */
class LoginServiceImplTest {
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
        onWorkThread(() -> {
            IntegrationFrameManager.getInstance().getServiceSafe("LoginService", LoginServiceImpl.class).logout();
            return null;
        });
        AuthenticationManager.getInstance().logout();
    }

    private LoginServiceImpl setUp(int oidcPort, boolean external) throws Exception {
        return LoginExample.setUp(servers.getUisPort(), oidcPort, external);
    }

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
        for (int i = 0; i < 200; i++) {
            List<T> found = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof RuntimeLoginDialog && w.isShowing()) {
                        collect(((RuntimeLoginDialog) w).getContentPane(), type, inBrowser, false, found);
                    }
                }
            });
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " in the login dialog");
    }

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
        JTextField name = waitFor(JTextField.class, true, 2).stream().filter(f -> !(f instanceof JPasswordField))
                .findFirst().get();
        AbstractButton submit = waitFor(AbstractButton.class, true, 1).get(0);
        SwingUtilities.invokeAndWait(() -> {
            name.setText(user);
            pw.setText(password);
            submit.doClick();
        });
    }

    /** Closes the login dialog from its window frame, as a user would to cancel. */
    static void closeDialog() throws Exception {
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
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> call(login));
        fillProviderForm("alice", "secret");
        assertEquals("ok", done.get(60, TimeUnit.SECONDS));
        assertTrue(AuthenticationManager.getInstance().getAuthenticationState().authenticated());
        UserInformationService uis = IntegrationFrameManager.getInstance().getServiceSafe("UserInformationService",
                UserInformationService.class);
        assertEquals("alice", uis.getId());
        assertEquals("alice", login.getHashedPassword().getKey());
        assertTrue(AuthenticationManager.getInstance().getOAuthToken().startsWith("Bearer "));
    }

    @Test
    void wrongPasswordKeepsFormAndCancelEndsLogin() throws Exception {
        LoginServiceImpl login = setUp(servers.getOidcPort(), false);
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> call(login));
        fillProviderForm("alice", "wrong");
        Thread.sleep(500);
        fillProviderForm("alice", "wrong again");
        assertTrue(!done.isDone());
        closeDialog();
        assertEquals(UserCancelException.class, done.get(60, TimeUnit.SECONDS));
    }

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
