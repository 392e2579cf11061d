package dev.valdeto.exception;

/**
 * Indicates that an uncaught error condition has occurred. There are intricate checks throughout LARF to
 * ensure that uncaught and unexpected behavior such as this does not occur. Any occurrence of this exception
 * should be reported to the system maintainers.
 */
public class UnhandledErrorException extends RuntimeException {
    /**
     * This is unchecked; reaching it means an error got past LARF's own checks rather than being a
     * script mistake.
     */
    public UnhandledErrorException(String message) {
        super(message);
    }

    public UnhandledErrorException(Exception exception) {
        super(exception);
    }
}
