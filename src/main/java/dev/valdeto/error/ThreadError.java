/*
 * Declares two thread error categories: interruption and concurrent modification.
 */
package dev.valdeto.error;

public enum ThreadError {
    INTERRUPTED,
    CONCURRENT_MODIFICATION
}
