/* Stand-in for the designer runtime: a boolean expression; here a literal true or false. */
package com.teradyne.ds.gradex.variant.terms;

public class Expression {
    private final String text;

    public Expression(String text) {
        this.text = text;
    }

    public boolean getBooleanValue() {
        return Boolean.parseBoolean(text.trim());
    }
}
