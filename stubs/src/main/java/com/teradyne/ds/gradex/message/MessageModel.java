/* Stand-in for the designer runtime: an authored text. */
package com.teradyne.ds.gradex.message;

public class MessageModel {
    private final String text;
    private final boolean enabled;

    public MessageModel(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    public String getLocalisedString() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
