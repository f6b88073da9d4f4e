/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.UrlRequest;

public interface BeforeSendUploadDataCallback {
    Response on(Params params);

    interface Params {
        UrlRequest urlRequest();

        UploadData uploadData();
    }

    final class Response {
        private Response() {
        }

        public static Response proceed() {
            return new Response();
        }
    }
}
