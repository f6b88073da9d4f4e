/* Stand-in for the designer runtime: the result a tactic ends with. */
package com.teradyne.ds.gradex.tactic;

public class TacticResult {
    private final String name;

    public TacticResult(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
