/* Stand-in for the designer runtime: base of all atoms. */
package com.teradyne.ds.gradex.atom;

public abstract class GrAtom {
    public abstract String getXmlTag();
}
