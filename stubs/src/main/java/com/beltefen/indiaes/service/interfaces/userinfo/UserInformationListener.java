/* Stand-in for the host application: told when the user information changes. */
package com.beltefen.indiaes.service.interfaces.userinfo;

public interface UserInformationListener {
    void onUserInfoChangingEvent(UserInformationEvent event);
}
