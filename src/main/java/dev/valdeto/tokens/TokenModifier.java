package dev.valdeto.tokens;

import dev.valdeto.context.LARFContext;

/**
 * Denotes a token modifier, this can intercept any kind
 * of lookup (get and set).
 */
public interface TokenModifier {

    /**
     * Retrieves the modifier name.
     *
     * @return must not return {@code null}.
     */
    String getModifierName();

    /**
     * Retrieves the intercepted request.
     *
     * @param context The context.
     * @param path The path.
     * @param errorKey The requested variable, if it needs to be terminated.
     * @param token The token that was fetched, may be {@code null} if none was fetched.
     */
    void get(LARFContext context, String path, String errorKey, String token);

    /**
     * Captures the provided value for the path.
     *
     * @param context The context.
     * @param path The path.
     * @param key The token key that is being seen.
     * @param previousToken The previous token.
     * @param oldValue The previous value (can be {@code null}).
     * @param newValue The new value (should be a non-null value).
     */
    void set(LARFContext context, String path, String key, String previousToken, Object oldValue, Object newValue);
}
