/* Stand-in for the host application: address of one server application. */
package com.beltefen.indiaes.service.interfaces.globalsettings;

public class ServerConfig {
    private final boolean useSSL;
    private final String address;
    private final Integer port;

    public ServerConfig(boolean useSSL, String address, Integer port) {
        this.useSSL = useSSL;
        this.address = address;
        this.port = port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }
}
