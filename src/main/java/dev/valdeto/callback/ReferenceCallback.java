package dev.valdeto.callback;

/**
 * Handed to a {@link dev.valdeto.tokens.TokenCallback} by its caller.
 */
public interface ReferenceCallback {
}
