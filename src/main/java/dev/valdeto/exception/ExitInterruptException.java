/*
 * Unchecked exception with no message or cause; only its type carries meaning.
 */
package dev.valdeto.exception;

public class ExitInterruptException extends RuntimeException {
}
