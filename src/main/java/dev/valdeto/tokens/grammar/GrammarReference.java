/*
 * Marks a pattern slot that takes whatever single token stands there without checking it; as a
 * capture entry, that token goes into the group, and the entry never builds tokens itself, since
 * createToken returns null.
 */
package dev.valdeto.tokens.grammar;

import dev.valdeto.enums.PatternType;
import dev.valdeto.tokens.Token;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A pattern entry that is taken without checking: whatever token stands there fills its group.
 */
public class GrammarReference extends GrammarToken<Void> {

    public GrammarReference() {
        super("ref", null);
    }

    @Override
    public PatternType getPatternType() {
        return null;
    }

    @Override
    public String getPattern() {
        return null;
    }

    @Override
    public Optional<String> getGuidance(String token, List<Integer> groupsCount) {
        return Optional.empty();
    }

    @Override
    public Token<Void> createToken(String value) {
        return null;
    }

    @Override
    public boolean isCaptureToken() {
        return true;
    }

    @Override
    public String toString() {
        return "ref";
    }

    /**
     * Any two references are equal whatever their state, so patterns compare these slots by kind
     * only.
     */
    @Override
    public boolean equals(Object other) {
        return !Objects.isNull(other) && other instanceof GrammarReference;
    }
}
