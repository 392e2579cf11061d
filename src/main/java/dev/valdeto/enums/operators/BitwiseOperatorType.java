package dev.valdeto.enums.operators;

/**
 * This enum is here to list all of the bitwise type operators that can be used within BitwiseOperator
 * instances. This is useful for defining the types of supported bitwise operations (and in denoting
 * what kind of operation should be conducted).
 * <br><br>
 * Bitwise Operators:<br>
 * AND - denotes a bitwise "and" operation (&)<br>
 * OR - denotes a bitwise "or" operation (|)<br>
 * XOR - denotes a bitwise "exclusive or" operation (^)<br>
 * NOT - denotes a bitwise "not" operation (~)<br>
 * LEFT_SHIFT - denotes a bitwise "left-shift" operation (<<)<br>
 * RIGHT_SHIFT - denotes a bitwise "right-shift" operation (>>)
 */
public enum BitwiseOperatorType {
    AND,
    OR,
    XOR,
    /**
     * NOT is the only unary constant here; the rest take two operands.
     */
    NOT,
    LEFT_SHIFT,
    /**
     * RIGHT_SHIFT maps to >>; there is no constant for >>>.
     */
    RIGHT_SHIFT
}
