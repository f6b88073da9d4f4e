/* Stand-in for the host application's embedded browser library: plain Java, no web engine. */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public class FrameDocumentLoadFinished {
    private final Frame frame;

    public FrameDocumentLoadFinished(Frame frame) {
        this.frame = frame;
    }

    public Frame frame() {
        return frame;
    }
}
