/* Stand-in for the host application: the user information could not be read; {0} in the message takes the parameter. */
package com.beltefen.indiaes.service.interfaces.userinfo;

import java.text.MessageFormat;

public class UserInformationException extends Exception {
    private final String id;

    public UserInformationException(String id, String message, String parameter, Throwable cause) {
        super(MessageFormat.format(message, parameter), cause);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
