/* Stand-in for the designer runtime: an atom with a string value. */
package com.teradyne.ds.gradex.value;

public interface StringValue {
    String getStringValue();
}
