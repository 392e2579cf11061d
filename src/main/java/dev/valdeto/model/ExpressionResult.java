package dev.valdeto.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The outcome of running an expression. An empty result (no value) is returned when the program
 * was interrupted.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExpressionResult<T> {
    private T result;

    public T getValue() {
        return result;
    }
}
