package dev.valdeto.enums.operators;

/**
 * This enum is here to list all of the assignment type operators that can be used within
 * AssignmentOperator instances. This is useful for defining the types of supported assignment
 * operations (and in denoting what kind of operation should be conducted).
 * <br><br>
 * Assignment Operators:<br>
 * ASSIGN - denotes an assignment operation (=)<br>
 * SUBTRACT_EQUALS - denotes an assignment with immediate subtraction operation (-=)<br>
 * ADD_EQUALS - denotes an assignment with immediate addition operation (+=)<br>
 * DIVIDE_EQUALS - denotes an assignment with immediate division operation (/=)<br>
 * MULTIPLY_EQUALS - denotes an assignment with immediate multiplication operation (*=)<br>
 * MODULO_EQUALS - denotes an assignment with immediate modulus operation (%=)
 */
public enum AssignmentOperatorType {
    /**
     * ASSIGN stores a value directly; each *_EQUALS form applies its operation to the current
     * value and stores the result.
     */
    ASSIGN,
    SUBTRACT_EQUALS,
    ADD_EQUALS,
    /**
     * MULTIPLY_EQUALS is declared before DIVIDE_EQUALS, the reverse of the list above; ordinal()
     * and values() follow declaration order.
     */
    MULTIPLY_EQUALS,
    DIVIDE_EQUALS,
    MODULO_EQUALS
}
