package dev.valdeto.tokens.errors;

import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenGroup;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Object to denote an error, this should be
 * mapped to a LARF operation. It may have any
 * number of token groups relating to the error
 * types, and carries the {@link ErrorAction}
 * to take.
 */
public abstract class ErrorToken extends Token<Void> {
    private ErrorAction action;

    /**
     * Creates a new error token.
     *
     * @param name The name to set.
     * @param action The action associated with the error token.
     */
    public ErrorToken(String name, ErrorAction action) {
        // The value is always null, since the token type is Void.
        super(name, null);
        // Not null-checked, yet getErrorAction() promises non-null, so callers must pass an
        // action.
        this.action = action;
    }

    /**
     * Fetches the error action for this error token.
     *
     * @return must not return {@code null}.
     */
    public ErrorAction getErrorAction() {
        return this.action;
    }

    /**
     * Retrieves a list of error handlers associated with
     * this error token.
     *
     * @return The list of error handlers.
     */
    public abstract List<ErrorHandler<?>> getErrorHandlers();

    /**
     * Retrieves a list of statement types based on
     * the the group count:
     *  - 0: The first error types
     *  - 1: The first (following error types) statements
     *  - etc ...
     *
     * @return List of statement types.
     */
    public abstract List<String> getErrorTypes();

    /**
     * Retrieves a list of error types based on
     * the token group.
     *
     * @param group The group.
     *
     * @return List of error types. If the group number
     * provided is invalid, then it's valid to throw an
     * exception.
     */
    protected List<String> getErrorTypes(int group) {
        // Returns token names, not values, from the flattened group. A group holding tokens named
        // "A" and "B" yields ["A", "B"]. An invalid index fails on get.
        return getTokenGroups().get(group).getFlatTokens()
                .stream()
                .map(Token::getName)
                .collect(Collectors.toList());
    }
}
