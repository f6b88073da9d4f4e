/* Stand-in for the host application: the parameters a browser posts. */
package com.beltefen.indiaes.service.interfaces.browser;

import java.util.ArrayList;
import java.util.List;

public class HTTPRequest {
    private final List<HTTPRequestParameter> parameters = new ArrayList<>();

    public void addParameter(HTTPRequestParameter parameter) {
        parameters.add(parameter);
    }

    public List<HTTPRequestParameter> getParameters() {
        return parameters;
    }
}
