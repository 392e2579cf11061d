package dev.valdeto.exception;

/**
 * Handles any exceptions generated due to errors thrown in running LARF.
 * This is not the same as LanguageException, which is handling exceptions defined
 * scripts being run through this framework.
 *
 */
public class LARFException extends RuntimeException {
    /**
     * For framework failures only; errors in script source belong in LanguageException.
     */
    public LARFException(String message) {
        super(message);
    }
}
