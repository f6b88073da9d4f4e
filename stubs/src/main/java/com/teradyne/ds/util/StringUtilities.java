/* Stand-in for the host application's string utilities. */
package com.teradyne.ds.util;

public final class StringUtilities {
    private StringUtilities() {
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
