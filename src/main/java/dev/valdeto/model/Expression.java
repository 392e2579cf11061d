package dev.valdeto.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The source text that is still to be lexed. Matching consumes it from the front.
 */
@Getter
@AllArgsConstructor
public class Expression {
    private String value;

    /**
     * Consumes the text up to (not including) the given index.
     *
     * @param index The index the remaining text starts at
     */
    public void cutTo(int index) {
        this.value = this.value.substring(index);
    }
}
