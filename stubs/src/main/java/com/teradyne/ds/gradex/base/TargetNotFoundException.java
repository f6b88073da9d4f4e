/* Stand-in for the designer runtime: a model object could not be loaded. */
package com.teradyne.ds.gradex.base;

public class TargetNotFoundException extends Exception {
    public TargetNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getLogMessage() {
        return getMessage();
    }
}
