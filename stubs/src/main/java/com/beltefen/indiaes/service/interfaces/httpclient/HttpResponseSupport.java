/* Stand-in for the host application: reads a response body. */
package com.beltefen.indiaes.service.interfaces.httpclient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public final class HttpResponseSupport {
    private HttpResponseSupport() {
    }

    public static String getResponseBodyAsString(HttpResponse response, boolean keepLineBreaks) throws IOException {
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        return keepLineBreaks ? body : body.replace("\r", "").replace("\n", "");
    }
}
