/*
 * Abstract Token base, shaped like JumpPointToken, whose subclasses must supply a label string.
 */
package dev.valdeto.tokens.jump;

import dev.valdeto.tokens.Token;

public abstract class JumpToken<T> extends Token<T> {

    public JumpToken(String name, T value) {
        super(name, value);
    }

    public abstract String getLabel();
}
