/*
 * Unchecked exception built from a message or a wrapped exception; unlike
 * java.lang.IllegalAccessException, it need not be declared.
 */
package dev.valdeto.exception;

public class IllegalAccessException extends RuntimeException {
    public IllegalAccessException(String message) {
        super(message);
    }

    public IllegalAccessException(Exception exception) {
        super(exception);
    }
}
