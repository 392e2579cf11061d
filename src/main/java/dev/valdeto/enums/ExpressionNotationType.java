package dev.valdeto.enums;

/**
 * This enum is here to list the supported Expression Notation Types. Not all functions may be supported.
 * Below are the list of supported Expression Notation Types, which can be used when defining an expression parser.
 * <br><br>
 * Prefix:<br>
 * identifier_1,  + identifier_1 identifier_2<br>
 * Infix:<br>
 * identifier_1 + identifier_2<br>
 * Postfix:<br>
 * identifier_1,  identifier_1 identifier_2 +
 */
public enum ExpressionNotationType {
    /**
     * The operator's position relative to its operands; not every parser function may support
     * every notation.
     */
    PREFIX,
    INFIX,
    POSTFIX
}
