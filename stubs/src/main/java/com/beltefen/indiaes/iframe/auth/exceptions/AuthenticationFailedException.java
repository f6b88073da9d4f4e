/* Stand-in for the host application: a call was refused for lack of authentication. */
package com.beltefen.indiaes.iframe.auth.exceptions;

public class AuthenticationFailedException extends Exception {
    private final String id;

    public AuthenticationFailedException(String id, String message) {
        super(message);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
