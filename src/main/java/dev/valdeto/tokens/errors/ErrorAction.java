package dev.valdeto.tokens.errors;

/**
 * The error action denotes what action you want
 * the error provider to take.
 */
public enum ErrorAction {

    /**
     * The throws error action signals that this
     * action details the errors a function
     * definition may throw.
     */
    THROWS,

    /**
     * The throw error action signals to the handler
     * that the implementing action should throw an error.
     */
    THROW,

    /**
     * The catch error action signals to the handler
     * that the implementing action should catch the
     * error and handle it accordingly.
     */
    CATCH
}
