/* Stand-in for the host application: the context a plugin is started in. */
package com.beltefen.indiaes.iframe;

public interface XentryContext {
}
