/*
 * Stand-in for the host application's embedded browser component. No web engine: pages are
 * fetched with Apache HttpClient (redirects followed here, each one offered to onBeforeNavigation)
 * and shown in a Swing HTML view; a submitted form is posted after the upload callback has seen it.
 */
package com.beltefen.indiaes.service.gui.browser;

import com.beltefen.indiaes.service.interfaces.browser.HTTPRequest;
import com.beltefen.indiaes.service.interfaces.browser.HTTPRequestParameter;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.ByteData;
import com.teamdev.jxbrowser.net.FormData;
import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class WebBrowserComponent extends JPanel {
    protected final Browser browser = new Browser();
    private final JEditorPane view = new JEditorPane();
    private final CloseableHttpClient http = HttpClients.custom()
            .setDefaultCookieStore(browser.engine().cookieStore().httpStore()).disableRedirectHandling().build();
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Browser loader");
        t.setDaemon(true);
        return t;
    });

    public WebBrowserComponent() {
        super(new BorderLayout());
        HTMLEditorKit kit = new HTMLEditorKit();
        kit.setAutoFormSubmission(false);
        view.setEditorKit(kit);
        view.setEditable(false);
        view.addHyperlinkListener(e -> {
            if (e instanceof FormSubmitEvent) {
                FormSubmitEvent f = (FormSubmitEvent) e;
                boolean post = f.getMethod() == FormSubmitEvent.MethodType.POST;
                String url = post ? f.getURL().toString() : f.getURL() + "?" + f.getData();
                load(url, post ? new ByteData(f.getData().getBytes(StandardCharsets.UTF_8)) : null);
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                load(e.getURL().toString(), null);
            }
        });
        add(new JScrollPane(view), BorderLayout.CENTER);
        setupListener();
    }

    protected void setupListener() {
        browser.navigation().on(FrameDocumentLoadFinished.class, this::onFrameDocumentLoadFinished);
    }

    protected void onFrameDocumentLoadFinished(FrameDocumentLoadFinished event) {
    }

    protected OpenPopupCallback.Response onOpenPopupCallback(OpenPopupCallback.Params params) {
        return OpenPopupCallback.Response.proceed();
    }

    protected boolean onBeforeNavigation(String url) {
        return true;
    }

    /** Loads the URL, posting the request's parameters when there are any. */
    public void navigate(String url, HTTPRequest postRequest, Object headers) {
        List<FormData.Pair> pairs = new ArrayList<>();
        if (postRequest != null) {
            for (HTTPRequestParameter p : postRequest.getParameters()) {
                pairs.add(new FormData.Pair(p.getName(), p.getValue()));
            }
        }
        load(url, pairs.isEmpty() ? null : new FormData(pairs));
    }

    public void resetCookies() {
        browser.engine().cookieStore().deleteAll();
    }

    public void dispose() {
        browser.close();
        loader.shutdownNow();
    }

    private void load(String url, UploadData data) {
        browser.navigation().start();
        loader.execute(() -> run(url, data));
    }

    private void run(String startUrl, UploadData startData) {
        String url = startUrl;
        UploadData data = startData;
        while (url != null && !browser.navigation().isStopped()) {
            if (!onBeforeNavigation(url)) {
                return;
            }
            browser.navigation().fire(new NavigationStarted(url, browser.navigation()));
            HttpRequestBase request = data == null ? new HttpGet(url) : post(url, data);
            String next = null;
            try (CloseableHttpResponse response = http.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status >= 300 && status < 400 && response.getFirstHeader("Location") != null) {
                    next = URI.create(url).resolve(response.getFirstHeader("Location").getValue()).toString();
                } else {
                    String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                    show(url, body);
                    browser.navigation().fire(new NavigationFinished(url, status >= 400));
                    browser.navigation().fire(new FrameDocumentLoadFinished(new Frame()));
                }
            } catch (IOException | IllegalArgumentException e) {
                browser.navigation().fire(new NavigationFinished(url, true));
            }
            url = next;
            data = null;
        }
    }

    private HttpPost post(String url, UploadData data) {
        BeforeSendUploadDataCallback callback = browser.engine().network().get(BeforeSendUploadDataCallback.class);
        if (callback != null) {
            callback.on(new BeforeSendUploadDataCallback.Params() {
                public UrlRequest urlRequest() {
                    return new UrlRequest(url, "POST");
                }

                public UploadData uploadData() {
                    return data;
                }
            });
        }
        byte[] body = data instanceof ByteData ? ((ByteData) data).bytes()
                : ((FormData) data).data().stream()
                        .map(p -> enc(p.key()) + "=" + enc(p.value())).collect(Collectors.joining("&"))
                        .getBytes(StandardCharsets.UTF_8);
        HttpPost post = new HttpPost(url);
        post.setEntity(new ByteArrayEntity(body, ContentType.APPLICATION_FORM_URLENCODED));
        return post;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private void show(String url, String html) {
        SwingUtilities.invokeLater(() -> {
            view.setContentType("text/html");
            view.getDocument().putProperty("stream", url);
            view.setText(html);
            try {
                ((javax.swing.text.html.HTMLDocument) view.getDocument()).setBase(URI.create(url).toURL());
            } catch (IOException | IllegalArgumentException e) {
                // relative links then resolve against nothing
            }
        });
    }
}
