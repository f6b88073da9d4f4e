/* Stand-in for the host application: the login of the development environment. */
package com.beltefen.indiaes.service.interfaces.login;

public interface IdeLoginPart {
    boolean checkOidcTokenValidity();

    String getOauthToken();
}
