package dev.valdeto.exception;

/**
 * This exception is meant to represent an unknown operation that was encountered at some point of the processing.
 * This is useful for ensuring that various operations being encountered are supported and therefore parsed properly.
 * This exception will notify developers of an operation which needs processing to be executed.
 *
 */
public class UnhandledOperationException extends RuntimeException {

    /**
     * Signals that an operation was met with no processing defined for it; either a message or an
     * underlying Exception can be wrapped.
     */
    public UnhandledOperationException(String message) {
        super(message);
    }

    public UnhandledOperationException(Exception exception) {
        super(exception);
    }
}
