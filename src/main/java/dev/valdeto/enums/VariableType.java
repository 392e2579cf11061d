package dev.valdeto.enums;

/**
 * This enum is made to list possible type extensions
 * <br><br>
 * Types:<br>
 * DEFAULT - denotes a non-used type (basic declaration)<br>
 * PARAMETER - denotes variables used within procedural declarations as place-holders<br>
 * PROTOTYPE - denotes a prototypical type definition for a variable<br>
 * INSTANCE - denotes an instance of a prototypical variable<br>
 * FUNCTION - denotes a callable function
 */
public enum VariableType {
    DEFAULT,
    PARAMETER,
    PROTOTYPE,
    /**
     * INSTANCE pairs with PROTOTYPE: an instance variable comes from a prototypical definition.
     */
    INSTANCE,
    FUNCTION
}
