/* Stand-in for the host application: the HTTP client service failed. */
package com.beltefen.indiaes.service.interfaces.httpclient;

public class HttpClientException extends Exception {
    public HttpClientException(String message) {
        super(message);
    }
}
