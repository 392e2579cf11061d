/*
 * Single-method predicate that accepts or rejects one NonToken.
 */
package dev.valdeto.lexer;

import dev.valdeto.tokens.base.NonToken;

@FunctionalInterface
public interface FallbackMatch {
    boolean get(NonToken nonToken);
}
