/* Stand-in for the host application: a socket command could not be consumed. */
package com.beltefen.indiaes.service.interfaces.consumer;

public class XentryConsumerException extends Exception {
    private final String id;

    public XentryConsumerException(String id, String message) {
        super(message);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
