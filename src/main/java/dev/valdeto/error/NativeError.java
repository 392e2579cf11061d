/*
 * Declares two native error categories: CHECKED and UNCHECKED.
 */
package dev.valdeto.error;

public enum NativeError {
    CHECKED,
    UNCHECKED
}
