/* Stand-in for the host application: an authenticated call failed. */
package com.beltefen.indiaes.iframe.auth.exceptions;

public class CallExecutionException extends Exception {
    public CallExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
