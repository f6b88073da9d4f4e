/* Stand-in for the designer runtime: marks an atom that lives inside a component. */
package com.teradyne.ds.gradex.component;

public interface ComponentChild {
}
