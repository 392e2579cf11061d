package dev.valdeto.enums.operators;

/**
 * This enum is here to list all of the possible comparison operators that can be used within
 * ComparisonOperator instances. This is useful for defining the types of supported comparison
 * operations (and in denoting what kind of operation should be conducted).
 * <br><br>
 * Comparison Operators:<br>
 * GREATER_THAN - denotes a "greater-than" comparison (>)<br>
 * LESS_THAN - denotes a "less-than" comparison (<)<br>
 * GREATER_EQUAL_TO - denotes a "greater-than-or-equal-to" comparison (>=)<br>
 * LESS_EQUAL_TO - denotes a "less-than-or-equal-to" comparison (<=)<br>
 * EQUAL - denotes an "equality" comparison (==)<br>
 * NOT_EQUAL - denotes a "not-equality" comparison (!=)
 */
public enum ComparisonOperatorType {
    /**
     * Every constant compares two operands; EQUAL/NOT_EQUAL are negations of each other, as are
     * GREATER_THAN/LESS_EQUAL_TO.
     */
    GREATER_THAN,
    LESS_THAN,
    GREATER_EQUAL_TO,
    LESS_EQUAL_TO,
    EQUAL,
    NOT_EQUAL
}
