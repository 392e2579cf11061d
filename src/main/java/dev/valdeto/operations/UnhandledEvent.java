/*
 * Callback a type operation calls when it cannot handle its operands.
 */
package dev.valdeto.operations;

import dev.valdeto.tokens.Token;

@FunctionalInterface
public interface UnhandledEvent {
    Token<?> trigger();
}
