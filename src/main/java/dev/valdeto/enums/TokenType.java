package dev.valdeto.enums;

/**
 * This enum identifies the type of token, which can be used when identifying
 * operations, syntax, or expressions.
 * <br><br>
 * Types:<br>
 * PRIMARY - Identifies the token as a primary token<br>
 * SECONDARY - Identifies the token as a secondary token
 */
public enum TokenType {
    /**
     * There are only two categories; every token is either primary or secondary.
     */
    PRIMARY,
    SECONDARY
}
