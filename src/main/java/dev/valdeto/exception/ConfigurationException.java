package dev.valdeto.exception;

/**
 * This exception is here to denote a problem with how the {@code LARFConfig} was created.
 * For this exception to be thrown, the issue should be resolvable with proper adjustments
 * made to the configuration.
 */
public class ConfigurationException extends RuntimeException {
    /**
     * This is unchecked and signals a problem that adjusting the LARFConfig should resolve.
     */
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Exception exception) {
        super(exception);
    }
}
