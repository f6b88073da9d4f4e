/* Stand-in for the designer runtime's Swing look. */
package com.teradyne.ds.gradex.presentation.swing;

import java.awt.Font;

public final class SwingDeliveryUI {
    private SwingDeliveryUI() {
    }

    public static Font getStandardFont() {
        return new Font(Font.DIALOG, Font.PLAIN, 12);
    }
}
