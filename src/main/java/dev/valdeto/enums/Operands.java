package dev.valdeto.enums;

/**
 * This enum is here to list all of the possible operands that can be parsed.
 * <br><br>
 * Operands:<br>
 * BOTH - Parse operands on both sides of the operator<br>
 * LEFT_HAND_SIDE - Parse an operand on only the left side of the operator<br>
 * RIGHT_HAND_SIDE - Parse an operand on only the right side of the operator
 */
public enum Operands {
    BOTH,
    /**
     * A single-sided choice fits unary forms such as the prefixed ++operand.
     */
    LEFT_HAND_SIDE,
    RIGHT_HAND_SIDE
}
