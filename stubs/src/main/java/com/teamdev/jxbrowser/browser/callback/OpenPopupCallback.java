/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;

public interface OpenPopupCallback {
    Response on(Params params);

    interface Params {
        Browser popupBrowser();
    }

    final class Response {
        private Response() {
        }

        public static Response proceed() {
            return new Response();
        }
    }
}
