package dev.valdeto.enums.operators;

/**
 * This enum is here to list all of the possible logical operator types that can be used within
 * LogicalOperator instances. This is useful for defining the types of supported logical operations
 * (and in denoting what kind of operation should be conducted).
 * <br><br>
 * Logical Operators:<br>
 * AND - denotes a logical "and" comparison (&&)<br>
 * OR - denotes a logical "or" comparison (||)<br>
 */
public enum LogicalOperatorType {
    /**
     * These share their constant names with BitwiseOperatorType.AND/OR but stand for && and ||.
     */
    AND,
    OR
}
