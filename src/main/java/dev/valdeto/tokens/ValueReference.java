package dev.valdeto.tokens;

/**
 * Denotes a value reference. This provides
 * a unified solution for splitting off values
 * that can return a query reference.
 *
 * @param <T> The type.
 */
public abstract class ValueReference<T> extends Token<T> {

    /**
     * Name and value go to Token unchanged. getReference() may differ from getValue().
     */
    public ValueReference(String name, T value) {
        super(name, value);
    }

    /**
     * Fetches the reference value. Some values
     * will return the same value returned by
     * {@link #getValue()}.
     *
     * @return May return {@code null}.
     */
    public abstract String getReference();
}
