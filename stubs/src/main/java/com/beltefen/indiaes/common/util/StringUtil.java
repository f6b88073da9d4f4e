/* Stand-in for the host application's string helpers. */
package com.beltefen.indiaes.common.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullOrWhiteSpace(String s) {
        return s == null || s.isBlank();
    }
}
