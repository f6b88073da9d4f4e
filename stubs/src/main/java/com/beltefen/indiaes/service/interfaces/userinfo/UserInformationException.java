/* Stand-in for the host application: the user information could not be read; {0} in the message takes the parameter. */
package com.beltefen.indiaes.service.interfaces.userinfo;

public class UserInformationException extends Exception {
    private final String id;

    public UserInformationException(String id, String message, String parameter, Throwable cause) {
        super(message.replace("{0}", String.valueOf(parameter)), cause);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
