/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.js.JsObject;

import java.util.Map;

/** Runs no script: only the expression "window" is known, as an object with a crypto property. */
public class Frame {
    private final JsObject window = new JsObject(Map.of("crypto", new Object()));

    public Object executeJavaScript(String script) {
        return "window".equals(script) ? window : null;
    }
}
