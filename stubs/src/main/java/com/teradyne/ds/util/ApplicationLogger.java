/* Stand-in for the host application's logger: writes to stderr; debug and trace when -Dlog.debug=true. */
package com.teradyne.ds.util;

public final class ApplicationLogger {

    private final String name;

    private ApplicationLogger(String name) {
        this.name = name;
    }

    public static ApplicationLogger getLogger(Class<?> clazz) {
        return new ApplicationLogger(clazz.getSimpleName());
    }

    public boolean isDebugEnabled() {
        return Boolean.getBoolean("log.debug");
    }

    public boolean isTraceEnabled() {
        return isDebugEnabled();
    }

    private void log(String level, String id, Object message, Throwable t) {
        System.err.println(level + " " + name + " " + (id == null ? "" : id + " ") + message);
        if (t != null) {
            System.err.println("    " + t);
        }
    }

    public void trace(String message) {
        if (isTraceEnabled()) {
            log("TRACE", null, message, null);
        }
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable t) {
        if (isDebugEnabled()) {
            log("DEBUG", null, message, t);
        }
    }

    public void info(String id, String message) {
        log("INFO", id, message, null);
    }

    public void warn(String id, String message) {
        warn(id, message, null);
    }

    public void warn(String id, String message, Throwable t) {
        log("WARN", id, message, t);
    }

    public void error(String id, Object message) {
        error(id, message, null);
    }

    public void error(String id, Object message, Throwable t) {
        log("ERROR", id, message, t);
    }
}
