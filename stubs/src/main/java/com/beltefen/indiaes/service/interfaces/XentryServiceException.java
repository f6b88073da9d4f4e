/* Stand-in for the host application: a service failed; carries a state code. */
package com.beltefen.indiaes.service.interfaces;

public class XentryServiceException extends Exception {
    private final int state;

    public XentryServiceException(String id, String message, int state) {
        super(message);
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
