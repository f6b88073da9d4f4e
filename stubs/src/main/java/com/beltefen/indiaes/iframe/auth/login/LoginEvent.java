/* Stand-in for the host application: state 1 logged in, state 2 logged out. */
package com.beltefen.indiaes.iframe.auth.login;

public class LoginEvent {
    private final int state;

    public LoginEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
