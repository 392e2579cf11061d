/*
 * Unchecked exception that carries only a message about indentation.
 */
package dev.valdeto.exception;

public class IndentationException extends RuntimeException {
    public IndentationException(String message) { super(message); }
}
