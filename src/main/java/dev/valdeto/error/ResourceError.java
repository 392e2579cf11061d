/*
 * Declares two resource error categories: a missing file and a parse failure.
 */
package dev.valdeto.error;

public enum ResourceError {
    FILE_NOT_FOUND,
    PARSE_EXCEPTION
}
