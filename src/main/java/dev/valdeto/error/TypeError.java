package dev.valdeto.error;

/**
 * dev.valdeto.enums.TypeError shares this simple name, so imports must pick one.
 */
public enum TypeError {
    TYPE_NOT_FOUND,
    NO_SUCH_METHOD,
    INSTANTIATION,
    ILLEGAL_ACCESS
}
