/*
 * Stand-in for the host application's HTTP client service: Apache HttpClient that sends the
 * current bearer token; 401 or 403 is an AuthenticationFailedException, other errors an
 * HttpClientException.
 */
package com.beltefen.indiaes.service.interfaces.httpclient;

import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientService {
    private final CloseableHttpClient client = HttpClients.createDefault();
    private volatile Supplier<String> tokenSource = () -> null;

    public void setTokenSource(Supplier<String> tokenSource) {
        this.tokenSource = tokenSource;
    }

    public CloseableHttpResponse execute(HttpGet request)
            throws HttpClientException, IOException, AuthenticationFailedException {
        String token = tokenSource.get();
        if (token != null) {
            request.setHeader("Authorization", token.contains(" ") ? token : "Bearer " + token);
        }
        CloseableHttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        if (status == 401 || status == 403) {
            response.close();
            throw new AuthenticationFailedException("HTTP." + status, "Not authenticated for " + request.getURI());
        }
        if (status >= 400) {
            response.close();
            throw new HttpClientException("HTTP status " + status + " for " + request.getURI());
        }
        return response;
    }
}
