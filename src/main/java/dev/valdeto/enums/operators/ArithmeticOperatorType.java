package dev.valdeto.enums.operators;

/**
 * This enum is here to list all arithmetic type operators that can be used within ArithmeticOperator
 * instances. This is useful in defining the types of supported arithmetic operations (and in denoting
 * what kind of operation should be conducted).
 * <br><br>
 * Arithmetic Operators:<br>
 * ADD - denotes an addition operation (+)<br>
 * SUBTRACT - denotes a subtraction operation (-)<br>
 * DIVIDE - denotes a division operation (/)<br>
 * MULTIPLY - denotes a multiplication operation (*)<br>
 * INCREMENT - denotes a prefixed incrementation operation ( ++operand )<br>
 * DECREMENT - denotes a prefixed decrement operation ( --operand )<br>
 * MODULO - denotes a modulo operation (%)
 */
public enum ArithmeticOperatorType {
    ADD,
    SUBTRACT,
    DIVIDE,
    MULTIPLY,
    /**
     * INCREMENT and DECREMENT are prefixed unary forms that take one operand; every other constant
     * here is binary.
     */
    INCREMENT,
    DECREMENT,
    MODULO
}
