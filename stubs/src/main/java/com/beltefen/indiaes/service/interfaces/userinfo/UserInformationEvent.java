/* Stand-in for the host application: the logged-in user changed. */
package com.beltefen.indiaes.service.interfaces.userinfo;

import java.util.EventObject;

public class UserInformationEvent extends EventObject {
    private final String userId;
    private final boolean offline;

    public UserInformationEvent(Object source, String userId, boolean offline) {
        super(source);
        this.userId = userId;
        this.offline = offline;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isOffline() {
        return offline;
    }
}
