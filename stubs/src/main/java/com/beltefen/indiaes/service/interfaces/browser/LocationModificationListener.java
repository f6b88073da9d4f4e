/* Stand-in for the host application: told when a browser location changes. */
package com.beltefen.indiaes.service.interfaces.browser;

public interface LocationModificationListener {
}
