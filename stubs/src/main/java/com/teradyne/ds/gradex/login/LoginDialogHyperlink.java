/* Stand-in for the designer runtime: an authored link for the login dialog. */
package com.teradyne.ds.gradex.login;

import com.teradyne.ds.gradex.message.MessageModel;

public class LoginDialogHyperlink extends MessageModel {
    private final String url;

    public LoginDialogHyperlink(String text, boolean enabled, String url) {
        super(text, enabled);
        this.url = url;
    }

    public String getUrlLinkAsString() {
        return url;
    }
}
