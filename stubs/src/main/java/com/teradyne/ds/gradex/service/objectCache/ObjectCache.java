/*
 * Stand-in for the designer runtime's object cache. A model object is a properties file: with
 * "expression" it is an Expression, with "url" a LoginDialogHyperlink, else a MessageModel.
 */
package com.teradyne.ds.gradex.service.objectCache;

import com.teradyne.ds.gradex.base.TargetNotFoundException;
import com.teradyne.ds.gradex.login.LoginDialogHyperlink;
import com.teradyne.ds.gradex.message.MessageModel;
import com.teradyne.ds.gradex.variant.terms.Expression;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ObjectCache {
    public Object getContent(URL url) throws TargetNotFoundException {
        Properties p = new Properties();
        try (InputStream in = url.openStream()) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new TargetNotFoundException("Cannot load " + url, e);
        }
        boolean enabled = Boolean.parseBoolean(p.getProperty("enabled", "true"));
        if (p.containsKey("expression")) {
            return new Expression(p.getProperty("expression"));
        }
        if (p.containsKey("url")) {
            return new LoginDialogHyperlink(p.getProperty("text", ""), enabled, p.getProperty("url"));
        }
        return new MessageModel(p.getProperty("text", ""), enabled);
    }
}
