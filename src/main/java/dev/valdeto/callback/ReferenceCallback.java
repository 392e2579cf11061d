package dev.valdeto.callback;

import dev.valdeto.tokens.Token;

import java.util.List;

/**
 * Handed to a {@link dev.valdeto.tokens.TokenCallback} so that it can have other tokens resolved
 * by its caller, typically for recursive parsing.
 */
@FunctionalInterface
public interface ReferenceCallback {
    List<Token<?>> call(List<Token<?>> tokens);
}
