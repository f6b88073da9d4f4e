/* Stand-in for the designer runtime: makes the Swing controls of the runtime. */
package com.teradyne.ds.gradex.presentation.controls;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AbstractBrowserFactoryProvider {
    private static final AbstractBrowserFactoryProvider FACTORY = new AbstractBrowserFactoryProvider();

    public static AbstractBrowserFactoryProvider getFactory() {
        return FACTORY;
    }

    public JTextField createBrowserTextField() {
        return new JTextField(20);
    }

    public JTextField createBrowserPasswordField() {
        return new JPasswordField(20);
    }

    public BrowserLabel createBrowserLabel() {
        return new BrowserLabel("");
    }

    public BrowserLabel createBrowserLabel(String text) {
        return new BrowserLabel(text);
    }

    public BrowserLabel createBrowserLabel(ImageIcon icon) {
        return new BrowserLabel(icon);
    }

    public JButton createBrowserButton(String text) {
        return new JButton(text);
    }
}
