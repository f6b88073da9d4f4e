/*
 * Runs an OpenID Connect authorization-code login with a PKCE code challenge, then keeps the
 * resulting tokens. configure reads the endpoint paths, client id, scope, redirect URI and form
 * field names from global settings. sendLoginRequest creates a fresh state and code verifier and
 * opens the login dialog at the authorization endpoint. When the dialog reaches the redirect
 * target, retrieveToken follows any remaining redirects to pick up the code, checks the state and
 * posts the code to the token endpoint, storing the token, expiry and refresh token. Call
 * configure, then setCookieStore, before sendLoginRequest, because the per-login fields and the
 * dialog callback depend on them.
 */
package com.beltefen.indiaes.service.login;

import com.ixtatia.diagnosisplatform.utils.NetworkConfiguration;
import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.service.interfaces.browser.HTTPRequest;
import com.beltefen.indiaes.service.interfaces.browser.HTTPRequestParameter;
import com.beltefen.indiaes.service.interfaces.globalsettings.ApplicationIdProvider;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.teradyne.ds.util.ApplicationLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Relies on client, loginServer, loginDialog and logRequest, which come from RuntimeLoginHandler;
 * every endpoint URL is formed as loginServer plus a configured path.
 */
public class RuntimeLoginHandlerOIDC extends RuntimeLoginHandler {

    /**
     * The redirect handler appends the whole response to this prefix, while the other handlers
     * append only the status code.
     */
    private static final String OIDC_FLOW_UNEXPECTED_RETURN_CODE = "OIDC Flow, unexpected return code: ";

    /**
     * The global setting key (auth.login.oidc.authorizationendpoint) for the
     * authorization endpoint of the OIDC provider.
     */
    private static final String GSS_AUTHORIZATION_ENDPOINT = "auth.login.oidc.authorizationendpoint";
    private static final String GSS_AUTHORIZATION_ENDPOINT_DEFAULT = "/as/authorization.oauth2";

    /**
     * The global setting key (auth.login.oidc.tokenendpoint) for the token
     * endpoint of the OIDC provider.
     */
    private static final String GSS_TOKEN_ENDPOINT = "auth.login.oidc.tokenendpoint";
    private static final String GSS_TOKEN_ENDPOINT_DEFAULT = "/as/token.oauth2";

    /**
     * The global setting key (auth.login.oidc.tokenrevocationendpoint) for the
     * token revocation endpoint of the OIDC provider.
     */
    private static final String GSS_TOKEN_REVOCATION_ENDPOINT = "auth.login.oidc.tokenrevocationendpoint";
    private static final String GSS_TOKEN_REVOCATION_ENDPOINT_DEFAULT = "/as/revoke_token.oauth2";

    /**
     * The global setting key (auth.login.oidc.userinfoendpoint) for the userinfo
     * endpoint of the OIDC provider.
     */
    private static final String GSS_USER_INFO_ENDPOINT = "auth.login.oidc.userinfoendpoint";
    private static final String GSS_USER_INFO_ENDPOINT_DEFAULT = "/idp/userinfo.openid";

    /**
     * The global setting key (auth.login.oidc.clientid) for the client-id name.
     */
    private static final String GSS_CLIENT_ID = "auth.login.oidc.clientid";
    private static final String GSS_CLIENT_ID_DEFAULT = "YOUR_CLIENT_ID";
    
    /**
     * The global setting key (auth.login.oidc.redirecturi) for the redirect-uri
     * path, which is appended to the URL of the network configuration.
     */
    private static final String GSS_REDIRECT_URI = "auth.login.oidc.redirecturi";
    private static final String GSS_REDIRECT_URI_DEFAULT = "/xdiag/uis/loggedOk";
    
    /**
     * The global setting key (auth.loginweb.post.username) for the user name field
     * (POST variable) when posting the login credentials via the web portal.
     * Several names may be given, separated by commas.
     */
    private static final String GSS_USER_PARAM = "auth.loginweb.post.username";
    private static final String GSS_USER_PARAM_DEFAULT = "username";

    /**
     * The global setting key (auth.loginweb.post.password) for the password field
     * (POST variable) when posting the login credentials via the web portal.
     * Several names may be given, separated by commas.
     */
    private static final String GSS_PASS_PARAM = "auth.loginweb.post.password";
    private static final String GSS_PASS_PARAM_DEFAULT = "password";

    /**
     * The global setting key (auth.login.oidc.scope) for the scope name.
     */
    private static final String GSS_SCOPE = "auth.login.oidc.scope";
    private static final String GSS_SCOPE_DEFAULT = "openid";

    // HTTP parameters
    private static final String PARAM_GRANT_TYPE = "grant_type";
    private static final String PARAM_CLIENT_ID = "client_id";
    protected static final String PARAM_REDIRECT_URI = "redirect_uri";
    private static final String PARAM_SCOPE = "scope";
    private static final String PARAM_STATE = "state";
    protected static final String PARAM_CODE = "code";
    private static final String PARAM_VAL_REFRESH_TOKEN = "refresh_token";

    private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(RuntimeLoginHandlerOIDC.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    // configuration fields
    protected String authorizationEndPoint;
    private String tokenEndPoint;
    private String tokenRevocationEndPoint;
    private String userInfoEndPoint;
    protected String clientId;
    protected String redirectUri;
    protected String scope;

    // per-login fields
    private String state;
    private String codeVerifier;
    private String codeChallengeMethod;
    private String codeChallenge;
    private String code;

    protected RuntimeLoginState loginState;
    private List<String> userNameField;
    private List<String> passwordField;
    /**
     * The dialog callback adds the browser's cookies here, so it must be set through
     * setCookieStore before a target navigation arrives.
     */
    private CookieStore cookieStore;

    // results of the login
    private String oauthToken;
    private String refreshToken;
    /**
     * Epoch milliseconds after which the access token counts as expired, set by
     * oauthTokenValidity.
     */
    private long oauthTokenValidity;

    public void sendLoginRequest(Listener listener) {
        // Both values come from generateState, so each is 64 lowercase hex characters. The
        // challenge must be derived before the request is built, because
        // createAuthenticationRequest reads codeChallenge and codeChallengeMethod.
        state = generateState();
        codeVerifier = generateState();

        generateCodeChallenge(codeVerifier);

        HTTPRequest postRequest = createAuthenticationRequest();

        startLoginDialog(listener, postRequest);
    }

    protected void startLoginDialog(Listener listener, HTTPRequest postRequest) {
        loginDialog.setOnlineFieldNames(userNameField, passwordField);
        // The dialog opens loginServer plus the authorization path and reports back when it
        // reaches redirectUri. A state mismatch surfaces as a ClientProtocolException, which the
        // IOException catch turns into onError.
        loginDialog.startOnlineLogin(loginServer + authorizationEndPoint, redirectUri, postRequest,
                new RuntimeLoginDialogIfc.DialogListener() {

                    @Override
                    public void onTargetNavigation(String lastNavigation, List<Cookie> cookies) {
                        for (Cookie c : cookies) {
                            RuntimeLoginHandlerOIDC.this.cookieStore.addCookie(c);
                        }
                        try {
                            if (retrieveToken(lastNavigation)) {
                                listener.onLogin();
                            } else {
                                listener.onError();
                            }
                        } catch (IOException e) {
                            LOGGER.error("XENTRY.LOGINCORE.0103", "Error communicating with web browser", e);
                            listener.onError();
                        }
                    }

                    @Override
                    public void onNavigationError() {
                        listener.onError();
                    }

                    // The login button needs no action here, because progress is reported through
                    // onTargetNavigation.
                    @Override
                    public void onLoginButton() {
                    }

                    @Override
                    public void onCancelButton() {
                        listener.onCancel();
                    }
                });
    }

    private String executeForRedirection(HttpRequestBase request) throws IOException {
        return client.execute(logRequest(request), response -> {
            int status = response.getStatusLine().getStatusCode();
            // Only statuses 300 to 306 count as a redirect. For example, 302 returns its Location
            // header, while 200, 307 and 404 all throw HttpResponseException.
            if (status < HttpStatus.SC_MULTIPLE_CHOICES || status >= HttpStatus.SC_TEMPORARY_REDIRECT) {
                throw new HttpResponseException(status, OIDC_FLOW_UNEXPECTED_RETURN_CODE + response);
            } else {
                return response.getFirstHeader("Location").getValue();
            }
        });
    }

    /**
     * Retrieves OIDC token -- redirect link received during login is expected
     *
     * @param lastRedirection link that will be followed
     * @return true if operation was successful, otherwise false
     * @throws IOException if the communication with the OIDC provider fails
     */
    protected boolean retrieveToken(String lastRedirection) throws IOException {
        // Follows redirects one GET at a time until a URL starting with redirectUri is found and
        // parsed by parseCode, or until no redirection remains. The code is then exchanged at the
        // token endpoint.
        try {
            String redirection = lastRedirection;
            while (redirection != null && !parseCode(redirection)) {
                HttpGet get = new HttpGet(redirection);
                redirection = executeForRedirection(get);
            }
            // Runs even if no code was found, in which case the code posted is whatever the code
            // field currently holds.
            return retrieveToken(createTokenRequest());
        } catch (URISyntaxException e) {
            LOGGER.error("XENTRY.LOGINCORE.0093", "Error while retireve OIDC token", e);
            return false;
        }
    }

    /**
     * Accepts only 200 and reads the body as JSON. Any other status throws HttpResponseException,
     * which the caller receives as an IOException. Success replaces all three login results at
     * once.
     */
    private boolean retrieveToken(HttpRequestBase request) throws IOException {
        String responseContent = client.execute(logRequest(request), response -> {
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());
            } else {
                throw new HttpResponseException(status, OIDC_FLOW_UNEXPECTED_RETURN_CODE + status);
            }
        });
        LOGGER.trace("Retrieved token response");
        AccessTokenResponse tokenResponse = new Gson().fromJson(responseContent, AccessTokenResponse.class);
        // Gson yields null for empty content, which is the case reported as a failure here.
        if (tokenResponse != null) {
            // A missing token_type yields "null " in front of the token, because String.valueOf
            // turns a null argument into "null". The result has the form "Bearer abc", ready for
            // an Authorization header.
            StringBuilder sb = new StringBuilder(String.valueOf(tokenResponse.getTokenType()));
            sb.append(" ").append(tokenResponse.getAccessToken());
            oauthToken = sb.toString();
            oauthTokenValidity(tokenResponse.getExpiresIn());
            refreshToken = tokenResponse.getRefreshToken();
            return true;
        } else {
            LOGGER.error("XENTRY.LOGINCORE.0105", "Error while retireve OIDC token - reponse does not contains token");
            return false;
        }
    }

    private void oauthTokenValidity(String expiresIn) {
        try {
            // For example, expires_in "3600" gives now plus 3,600,000 ms. The product is computed
            // in int arithmetic, so it stays exact only up to 2147483 seconds.
            oauthTokenValidity = System.currentTimeMillis() + (Integer.parseInt(expiresIn) * 1000);
        } catch (NumberFormatException e) {
            // A missing (null) or non-numeric expires_in ends up here, because Integer.parseInt
            // throws NumberFormatException for both.
            oauthTokenValidity = System.currentTimeMillis() + (30 * 60 * 1000); // default validity of 30 min
        }
    }

    /**
     * Returns the raw userinfo response body on 200 and throws HttpResponseException for any other
     * status. The request is a plain GET built by createUserInfoRequest.
     */
    public String readUserInfo() throws IOException {
        return client.execute(logRequest(createUserInfoRequest()), response -> {
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());
            } else {
                throw new HttpResponseException(status, OIDC_FLOW_UNEXPECTED_RETURN_CODE + status);
            }
        });
    }

    /**
     * Returns false for URLs that do not start with redirectUri, so the caller keeps following
     * redirects. For a matching URL such as redirectUri?code=abc&state=S, it stores abc in code
     * and requires the state value to equal the one sent. If code appears more than once, the last
     * value is kept.
     */
    private boolean parseCode(final String lastRedirection) throws URISyntaxException, IOException {
        if (lastRedirection.startsWith(redirectUri)) {
            boolean hasState = false;
            URIBuilder uriBuilder = new URIBuilder(lastRedirection);
            for (NameValuePair nvp : uriBuilder.getQueryParams()) {
                if (PARAM_STATE.equals(nvp.getName()) && state.equals(nvp.getValue())) {
                    hasState = true;
                }
                if (PARAM_CODE.equals(nvp.getName())) {
                    code = nvp.getValue();
                }
            }
            if (!hasState) {
                // ClientProtocolException is an IOException, so it passes through retrieveToken to
                // the dialog callback rather than being caught as a URISyntaxException.
                throw new ClientProtocolException("OIDC Flow, state not matching");
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean fillPropertiesFromRedirection(String redirectPage) {
        return redirectPage.contains(authorizationEndPoint);
    }

    @Override
    public void configure(GlobalSettingsService gss) {
        // obtain various configuration parameters from GSS
        authorizationEndPoint = RuntimeLoginThreadTask.getSetting(gss, GSS_AUTHORIZATION_ENDPOINT,
                GSS_AUTHORIZATION_ENDPOINT_DEFAULT);
        tokenEndPoint = RuntimeLoginThreadTask.getSetting(gss, GSS_TOKEN_ENDPOINT, GSS_TOKEN_ENDPOINT_DEFAULT);
        tokenRevocationEndPoint = RuntimeLoginThreadTask.getSetting(gss, GSS_TOKEN_REVOCATION_ENDPOINT,
                GSS_TOKEN_REVOCATION_ENDPOINT_DEFAULT);
        userInfoEndPoint = RuntimeLoginThreadTask.getSetting(gss, GSS_USER_INFO_ENDPOINT,
                GSS_USER_INFO_ENDPOINT_DEFAULT);
        clientId = RuntimeLoginThreadTask.getSetting(gss, GSS_CLIENT_ID, GSS_CLIENT_ID_DEFAULT);
        scope = RuntimeLoginThreadTask.getSetting(gss, GSS_SCOPE, GSS_SCOPE_DEFAULT);
        // redirectUri is an empty string when the network configuration is not initialized; see
        // buildRedirectUri.
        redirectUri = buildRedirectUri(gss);
        userNameField = getUserPasswordFieldNames(gss, GSS_USER_PARAM, GSS_USER_PARAM_DEFAULT);
        passwordField = getUserPasswordFieldNames(gss, GSS_PASS_PARAM, GSS_PASS_PARAM_DEFAULT);

    }

    /**
     * Splits the setting on commas and strips each piece. For example, "user, login" gives [user,
     * login], and "a,,b" keeps an empty middle entry. A trailing comma adds nothing, because
     * String.split drops trailing empty strings.
     */
    private List<String> getUserPasswordFieldNames(GlobalSettingsService gss, String key, String defValue) {
        List<String> result = new ArrayList<>();
        for (String string : RuntimeLoginThreadTask.getSetting(gss, key, defValue).split(",")) {
            result.add(string.strip());
        }
        return result;
    }

    /**
     * Appends the configured redirect path to the URL built by NetworkConfiguration for the
     * user-info application id, then drops any default port.
     */
    protected String buildRedirectUri(GlobalSettingsService gss) {
            NetworkConfiguration nc = new NetworkConfiguration(ApplicationIdProvider.getUserInfoAppId());
            return nc.isInitialized() ? removeDefaultPorts(nc.getConstructedUrlAsString(
                    RuntimeLoginThreadTask.getSetting(gss, GSS_REDIRECT_URI, GSS_REDIRECT_URI_DEFAULT))) :
                    "";
    }

    protected String removeDefaultPorts(String uri) {
        try {
            URIBuilder ub = new URIBuilder(uri);
            if ("https".equals(ub.getScheme()) && ub.getPort() == 443 ||
                "http".equals(ub.getScheme()) && ub.getPort() == 80) {
                ub.setPort(-1);
            }
            return ub.build().toString();
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    /**
     * The request builders read the client id through this getter, so a value set by setClientId
     * or a subclass override is used in every request.
     */
    String getClientId() {
        return clientId;
    }

    void setClientId(String anotherClientId) {
        clientId = anotherClientId;
    }

    /**
     * The authorization parameters handed to the login dialog. The state and challenge sent here
     * are later checked by parseCode and answered by the code_verifier in createTokenRequest.
     */
    private HTTPRequest createAuthenticationRequest() {
        HTTPRequest postRequest = new HTTPRequest();
        postRequest.addParameter(new HTTPRequestParameter("response_type", "code"));
        postRequest.addParameter(new HTTPRequestParameter(PARAM_CLIENT_ID, getClientId()));
        postRequest.addParameter(new HTTPRequestParameter(PARAM_SCOPE, scope));
        postRequest.addParameter(new HTTPRequestParameter(PARAM_REDIRECT_URI, redirectUri));
        postRequest.addParameter(new HTTPRequestParameter(PARAM_STATE, state));
        postRequest.addParameter(new HTTPRequestParameter("code_challenge", codeChallenge));
        postRequest.addParameter(new HTTPRequestParameter("code_challenge_method", codeChallengeMethod));
        return postRequest;
    }

    /**
     * Exchanges the stored code for tokens. The code_verifier must be the one whose challenge went
     * into the authorization request, and the redirect_uri must match the one sent there.
     * UrlEncodedFormEntity can throw an encoding exception, which is why IOException is declared.
     */
    private HttpRequestBase createTokenRequest() throws IOException {
        HttpPost request = new HttpPost(loginServer + tokenEndPoint);
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair(PARAM_GRANT_TYPE, "authorization_code"));
        parameters.add(new BasicNameValuePair(PARAM_CLIENT_ID, getClientId()));
        parameters.add(new BasicNameValuePair(PARAM_REDIRECT_URI, redirectUri));
        parameters.add(new BasicNameValuePair("code_verifier", codeVerifier));
        parameters.add(new BasicNameValuePair(PARAM_CODE, code));
        request.setEntity(new UrlEncodedFormEntity(parameters));
        return request;
    }

    private HttpRequestBase createUserInfoRequest() {
        return new HttpGet(loginServer + userInfoEndPoint);
    }
    
    /**
     * Uses the refresh_token constant both as the grant_type value and as the parameter name that
     * carries the token.
     */
    private HttpRequestBase createTokenRefreshRequest(String aRefreshToken) throws IOException{
        HttpPost request = new HttpPost(loginServer + tokenEndPoint);
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair(PARAM_GRANT_TYPE, PARAM_VAL_REFRESH_TOKEN));
        parameters.add(new BasicNameValuePair(PARAM_CLIENT_ID, getClientId()));
        parameters.add(new BasicNameValuePair(PARAM_SCOPE, scope));
        parameters.add(new BasicNameValuePair(PARAM_VAL_REFRESH_TOKEN, aRefreshToken));
        request.setEntity(new UrlEncodedFormEntity(parameters));
        return request;
    }
    
    /**
     * Asks the revocation endpoint to revoke the given refresh token, with a token_type_hint of
     * refresh_token.
     */
    private HttpRequestBase createTokenLogoutRequest(String aRefreshToken) throws IOException{
        HttpPost request = new HttpPost(loginServer + tokenRevocationEndPoint);
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("token_type_hint", "refresh_token"));
        parameters.add(new BasicNameValuePair("token", aRefreshToken));
        parameters.add(new BasicNameValuePair(PARAM_CLIENT_ID, getClientId()));
        request.setEntity(new UrlEncodedFormEntity(parameters));
        return request;
    }
    

    /**
     * With SHA-256 available, the challenge is the unpadded base64url form of the verifier's hash,
     * so the 32-byte hash becomes 43 characters and the method is S256. Otherwise the verifier
     * itself is sent with method plain.
     */
    private void generateCodeChallenge(String verifier) {
        MessageDigest sha = getDigest();
        if(sha != null) { // SHA-256
            codeChallengeMethod = "S256";
            byte[] hash = sha.digest(verifier.getBytes(StandardCharsets.UTF_8));
            codeChallenge = base64UrlEncodeWithoutPadding(hash);
        } else { // no SHA-256 available
            codeChallengeMethod = "plain";
            codeChallenge = verifier;
        }

    }

    private String base64UrlEncodeWithoutPadding(byte[] hash) {
        String s = new String(Base64.getUrlEncoder().encode(hash), StandardCharsets.UTF_8);
        // The URL-safe alphabet contains no '=', so the first piece is the encoded text without
        // its padding; for example, 44 characters ending in "=" become 43.
        return s.split("=")[0];
    }

    /**
     * Hashes 32 random bytes with SHA-256 and formats the result as 64 hex characters. Without
     * SHA-256, the random bytes themselves are formatted the same way, so the length is 64 either
     * way.
     */
    private String generateState() {
        byte[] seed = new byte[32];
        RANDOM.nextBytes(seed);
        MessageDigest sha = getDigest();
        if(sha != null) { // SHA-256
            sha.update(seed);
            return formatDigest(sha);
        } else { // no SHA-256 available
            // %064x left-pads with zeros, so seeds with leading zero bytes still give 64
            // characters.
            return String.format("%064x", new BigInteger(1, seed));
        }
    }

    /**
     * Returns a new instance on each call, so callers never share digest state. A null result
     * makes callers fall back to unhashed values.
     */
    private MessageDigest getDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("XENTRY.LOGINCORE.0091", "SHA-256 not supported, offline login not available", e);
            return null;
        }
    }

    private String formatDigest(MessageDigest sha) {
        // The signum of 1 makes BigInteger treat the digest as positive, so a hash whose first
        // byte has its high bit set does not print with a minus sign.
        return String.format("%064x", new BigInteger(1, sha.digest()));
    }

    /**
     * Receives the outcome of the dialog flow: onLogin after the tokens are stored, onError after
     * a navigation, HTTP or token failure, and onCancel when the user cancels.
     */
    public interface Listener {
        public void onLogin();

        public void onCancel();

        public void onError();
    }

    // internal class for retrieving token response
    private static class AccessTokenResponse {
        @SerializedName("access_token")
        private String accessToken;
        @SerializedName("token_type")
        private String tokenType;
        @SerializedName("expires_in")
        private String expiresIn;
        @SerializedName("refresh_token")
        private String refreshToken;
        @SerializedName("id_token")
        private String idToken;

        public String getAccessToken() {
            return accessToken;
        }

        public String getTokenType() {
            return tokenType;
        }

        public String getExpiresIn() {
            return expiresIn;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getIdToken() {
            return idToken;
        }
    }


    /**
     * Holds the token type and access token joined by a space, or null before the first successful
     * token response.
     */
    public String getOAuthToken() {
        return oauthToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getTokenValidity() {
        return oauthTokenValidity;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }
    
    /**
     * On success it replaces the access token, expiry and refresh token with the new response. A
     * response without refresh_token leaves the stored refresh token null.
     */
    public boolean refreshToken(String aRefreshToken) throws IOException {
        return retrieveToken(createTokenRefreshRequest(aRefreshToken));
    }
    
    public void logoutRefreshToken(String aRefreshToken) throws IOException {
        // The manager's refresh token is cleared before the request, so it stays cleared even if
        // the revocation call throws. Any status other than 200 raises HttpResponseException.
        AuthenticationManager.getInstance().setRefreshToken(null);
        String responseContent = client.execute(logRequest(createTokenLogoutRequest(aRefreshToken)), response -> {
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());
            } else {
                throw new HttpResponseException(status, OIDC_FLOW_UNEXPECTED_RETURN_CODE + status);
            }
        });
        LOGGER.trace("Retrieved logout response: " + responseContent);
    }
    

}
