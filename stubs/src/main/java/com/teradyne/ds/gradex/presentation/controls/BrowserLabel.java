/* Stand-in for the designer runtime: a label in the runtime's style. */
package com.teradyne.ds.gradex.presentation.controls;

import javax.swing.Icon;
import javax.swing.JLabel;

public class BrowserLabel extends JLabel {
    public BrowserLabel(String text) {
        super(text);
    }

    public BrowserLabel(Icon icon) {
        super(icon);
    }
}
