/* Stand-in for the host application: runs a request against the user information server. */
package com.beltefen.indiaes.service.interfaces.userinfo;

import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;

public interface RequestRunner {
    String performRequest(String targetURL) throws UserInformationException, AuthenticationFailedException;
}
