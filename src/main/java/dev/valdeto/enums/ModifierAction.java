package dev.valdeto.enums;

/**
 * Indicates if a modifier should be set or retrieved.
 */
public enum ModifierAction {
    /**
     * Selects whether a modifier call writes a value or reads it.
     */
    SET,
    GET
}
