package dev.valdeto.enums;

/**
 * Placeholder for specifying error information regarding typing.
 */
public enum TypeError {
    /**
     * This is the sole constant, and dev.valdeto.error.TypeError shares this simple name, so imports
     * must pick one.
     */
    UNUSED
}
