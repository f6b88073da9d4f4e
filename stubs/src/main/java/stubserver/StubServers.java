/*
 * Stand-in for the servers the services talk to: the user information server and the OIDC login
 * provider, on 127.0.0.1 only, sharing one user file (stub-users.properties or -Dstub.users=FILE)
 * and one token table. Start: java -cp stubs/target/classes stubserver.StubServers [uisPort] [oidcPort]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServers {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Properties users = new Properties();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final HttpServer uis;
    private final HttpServer oidc;

    public StubServers(int uisPort, int oidcPort) throws IOException {
        String file = System.getProperty("stub.users");
        try (InputStream in = file != null ? new FileInputStream(file)
                : StubServers.class.getResourceAsStream("/stub-users.properties")) {
            users.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        uis = HttpServer.create(new InetSocketAddress(loopback, uisPort), 0);
        uis.createContext("/xdiag/uis/", this::handleUis);
        oidc = HttpServer.create(new InetSocketAddress(loopback, oidcPort), 0);
        oidc.createContext("/as/authorization.oauth2", this::handleAuthorization);
        oidc.createContext("/as/login", this::handleLogin);
        oidc.createContext("/as/token.oauth2", this::handleToken);
        oidc.createContext("/as/revoke_token.oauth2", this::handleRevoke);
        oidc.createContext("/idp/userinfo.openid", this::handleUserInfo);
        uis.start();
        oidc.start();
    }

    public int getUisPort() {
        return uis.getAddress().getPort();
    }

    public int getOidcPort() {
        return oidc.getAddress().getPort();
    }

    public void stop() {
        uis.stop(0);
        oidc.stop(0);
    }

    /** Logs a user in without a browser, as the provider would after a correct form; returns the access token or null. */
    public String login(String user, String password) {
        if (!checkPassword(user, password)) {
            return null;
        }
        String token = newToken();
        accessTokens.put(token, user);
        return token;
    }

    public static void main(String[] args) throws IOException {
        StubServers s = new StubServers(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        System.out.println("User information server on http://127.0.0.1:" + s.getUisPort() + "/xdiag/uis");
        System.out.println("OIDC provider on http://127.0.0.1:" + s.getOidcPort());
    }

    private boolean checkPassword(String user, String password) {
        return user != null && password != null && password.equals(users.getProperty("user." + user + ".password"));
    }

    private static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- user information server

    private void handleUis(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (user == null) {
            send(ex, 401, "text/plain", "not authenticated");
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/xdiag/uis".length());
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String prefix = "user." + user + ".";
        switch (path) {
            case "/userinfo":
                send(ex, 200, "text/xml", "<userInfo>" + users.getProperty(prefix + "data", "") + "</userInfo>");
                break;
            case "/isUserInRole":
                boolean inRole = (";" + users.getProperty(prefix + "roles", "") + ";").contains(";" + query.get("role") + ";");
                send(ex, 200, "text/plain", inRole ? "TRUE" : "FALSE");
                break;
            case "/getUserRoles":
                send(ex, 200, "text/plain", users.getProperty(prefix + "roles", ""));
                break;
            case "/loginOk":
                send(ex, 200, "text/plain", "OK");
                break;
            case "/logout":
                accessTokens.remove(auth.substring(7));
                send(ex, 200, "text/plain", "OK");
                break;
            case "/queryCompanyInfo":
                send(ex, 200, "text/xml", "<result>" + users.getProperty(prefix + "companies", "") + "</result>");
                break;
            default:
                send(ex, 404, "text/plain", "unknown");
        }
    }

    // ---- OIDC provider

    private void handleAuthorization(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!"code".equals(p.get("response_type")) || p.get("redirect_uri") == null || p.get("client_id") == null) {
            send(ex, 400, "text/plain", "invalid authorization request");
            return;
        }
        sendLoginForm(ex, p, "");
    }

    private void sendLoginForm(HttpExchange ex, Map<String, String> p, String message) throws IOException {
        StringBuilder sb = new StringBuilder("<html><body><h2>Login</h2><p>").append(message).append("</p>");
        sb.append("<form method=\"post\" action=\"http://127.0.0.1:").append(getOidcPort()).append("/as/login\">");
        for (String key : new String[] { "client_id", "redirect_uri", "state", "scope", "code_challenge", "code_challenge_method" }) {
            sb.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(html(p.getOrDefault(key, ""))).append("\">");
        }
        sb.append("User <input type=\"text\" name=\"username\"> Password <input type=\"password\" name=\"password\">");
        sb.append("<input type=\"submit\" value=\"Sign in\"></form></body></html>");
        send(ex, 200, "text/html", sb.toString());
    }

    private void handleLogin(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!checkPassword(p.get("username"), p.get("password"))) {
            sendLoginForm(ex, p, "Wrong user name or password.");
            return;
        }
        String code = newToken();
        Map<String, String> grant = new HashMap<>(p);
        grant.remove("password");
        codes.put(code, grant);
        String location = p.get("redirect_uri") + (p.get("redirect_uri").contains("?") ? "&" : "?")
                + "code=" + enc(code) + "&state=" + enc(p.getOrDefault("state", ""));
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private void handleToken(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String user;
        if ("authorization_code".equals(p.get("grant_type"))) {
            Map<String, String> grant = codes.remove(p.getOrDefault("code", ""));
            if (grant == null || !grant.get("client_id").equals(p.get("client_id"))
                    || !grant.get("redirect_uri").equals(p.get("redirect_uri"))
                    || !verifierMatches(grant, p.get("code_verifier"))) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            user = grant.get("username");
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            user = refreshTokens.remove(p.getOrDefault("refresh_token", ""));
            if (user == null) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
        } else {
            send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        // The authorization-code exchange here returns only an access token and a refresh token,
        // and the scope is never read. An OpenID Connect provider must also return an id_token
        // from this exchange when openid is among the scopes.
        send(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":\"3600\",\"refresh_token\":\"" + refresh + "\"}");
    }

    private static boolean verifierMatches(Map<String, String> grant, String verifier) {
        String challenge = grant.get("code_challenge");
        if (challenge == null || challenge.isEmpty()) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        // Any method other than S256, including an unknown one, is compared as plain here. A PKCE
        // provider instead refuses an unsupported method at the authorization endpoint with
        // invalid_request.
        if (!"S256".equals(grant.get("code_challenge_method"))) {
            return challenge.equals(verifier);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    private void handleRevoke(HttpExchange ex) throws IOException {
        refreshTokens.remove(params(ex).getOrDefault("token", ""));
        send(ex, 200, "text/plain", "");
    }

    private void handleUserInfo(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (user == null) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
        } else {
            send(ex, 200, "application/json", "{\"sub\":\"" + user + "\"}");
        }
    }

    // ---- helpers

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        return p;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
