package dev.valdeto.tokens;

import dev.valdeto.tokens.errors.ErrorToken;

import java.util.List;

/**
 * A token extension provides a method to retrieve
 * a name identifier and any possible error token.
 */
public interface TokenExtension {

    /**
     * Returns the name identifier.
     *
     * @return must not return {@code null}
     */
    String getNameIdentifier();

    /**
     * Any errors that the token might throw.
     *
     * @return any list of errors that may occur (can return {@code null})
     */
    List<ErrorToken> getThrowsToken();
}
