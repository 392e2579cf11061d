/*
 * Declares eleven general error categories, from arithmetic and null pointer to timeout.
 */
package dev.valdeto.error;

public enum StandardError {
    ARITHMETIC,
    NULL_POINTER,
    OUT_OF_BOUNDS,
    ILLEGAL_STATE,
    ILLEGAL_ARGUMENT,
    UNSUPPORTED_OPERATION,
    NO_SUCH_ELEMENT,
    CLASS_CAST,
    SECURITY,
    IO,
    TIMEOUT
}
