package dev.valdeto.tokens;

/**
 * A typed token, this explicitly denotes
 * that this token has a type name.
 */
public interface TypedToken {

    /**
     * Retrieves the type name.
     *
     * @return The type, may return {@code null}.
     */
    String getTypeName();
}
