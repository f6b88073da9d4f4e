/* Stand-in for the host application: the user information service interface. */
package com.beltefen.indiaes.service.interfaces.userinfo;

import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.iframe.auth.login.LoginListener;
import com.beltefen.indiaes.service.interfaces.consumer.XentryConsumerException;

import java.util.List;
import java.util.Properties;

public interface UserInformationService {
    void register(UserInformationListener listener);

    void register(UserInformationListener listener, int priority);

    void unregister(UserInformationListener listener);

    void logout();

    String getId();

    String getName();

    String getFirstName();

    String getTelNo();

    String getFaxNo();

    String getEMail();

    boolean isUserInRole(String roleName) throws UserInformationException;

    String getUserData() throws UserInformationException, AuthenticationFailedException;

    String consume(String data) throws XentryConsumerException;

    boolean isConsumable(String recipient);

    boolean isUserLoggedIn() throws UserInformationException;

    void refresh() throws UserInformationException, AuthenticationFailedException;

    List<?> getCompanyInfo() throws UserInformationException, AuthenticationFailedException;

    LoginListener getLoginListener();

    boolean isOnlineAuhtenticated();

    boolean isOfflineAuhtenticated();

    void configureOfflineUser(String userName, Properties storage);

    void storeUserInfoForOffline(Properties storage) throws AuthenticationFailedException;

    void setLastTokenValidity(long tokenValidity);
}
