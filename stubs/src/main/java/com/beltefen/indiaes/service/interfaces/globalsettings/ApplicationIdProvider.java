/* Stand-in for the host application: ids of the server applications in the network settings. */
package com.beltefen.indiaes.service.interfaces.globalsettings;

public final class ApplicationIdProvider {
    private ApplicationIdProvider() {
    }

    public static int getUserInfoAppId() {
        return 50;
    }
}
