package dev.valdeto.exception;

/**
 * Given LARF allows for declarative and descriptive language definitions instead of
 * a true grammar file (and also removes many different types of checking from
 * language definitions), a general exception is created to address this
 * capability in that exception checking will be rather lax.
 *
 */
public class ParserException extends RuntimeException {
    public ParserException(String message) {
        super(message);
    }

    /**
     * Unlike the sibling exceptions, which wrap only Exception, this accepts any Throwable, so an
     * Error can be wrapped too.
     */
    public ParserException(Throwable exception) {
        super(exception);
    }
}
