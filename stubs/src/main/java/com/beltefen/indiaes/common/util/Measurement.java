/* Stand-in for the host application's measurement points: logs each point with its time. */
package com.beltefen.indiaes.common.util;

import com.teradyne.ds.util.ApplicationLogger;

public final class Measurement {
    private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(Measurement.class);

    private Measurement() {
    }

    public static void definePoint(int point) {
        definePoint(point, "");
    }

    public static void definePoint(int point, String reason) {
        LOGGER.debug("Measurement point " + point + " at " + System.nanoTime() + " " + reason);
    }
}
