/*
 * Abstract Token base that adds only an abstract getLabel, passing name and value straight to
 * Token.
 */
package dev.valdeto.tokens.jump;

import dev.valdeto.tokens.Token;

public abstract class JumpPointToken<T> extends Token<T> {

    public JumpPointToken(String name, T value) {
        super(name, value);
    }

    public abstract String getLabel();
}
