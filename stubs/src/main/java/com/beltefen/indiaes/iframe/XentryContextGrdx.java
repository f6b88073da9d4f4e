/* Stand-in for the host application: a plugin context that reports the end of a tactic. */
package com.beltefen.indiaes.iframe;

import com.teradyne.ds.gradex.tactic.TacticResult;

public class XentryContextGrdx implements XentryContext {

    public interface Listener {
        void tacticComplete(TacticResult result);
    }

    private final Listener listener;

    public XentryContextGrdx(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }
}
