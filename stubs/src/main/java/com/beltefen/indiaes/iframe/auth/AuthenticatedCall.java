/* Stand-in for the host application: work that needs an authenticated user. */
package com.beltefen.indiaes.iframe.auth;

import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.iframe.auth.exceptions.CallExecutionException;

public abstract class AuthenticatedCall {
    public abstract void execute() throws AuthenticationFailedException, CallExecutionException;

    public abstract void handleError(Exception exception);
}
