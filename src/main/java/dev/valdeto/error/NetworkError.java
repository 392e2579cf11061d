/*
 * Declares three network error categories: socket, unknown host and connect.
 */
package dev.valdeto.error;

public enum NetworkError {
    SOCKET,
    UNKNOWN_HOST,
    CONNECT
}
