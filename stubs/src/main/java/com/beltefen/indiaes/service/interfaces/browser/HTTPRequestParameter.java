/* Stand-in for the host application: one parameter of a browser request. */
package com.beltefen.indiaes.service.interfaces.browser;

public class HTTPRequestParameter {
    private final String name;
    private final String value;

    public HTTPRequestParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
