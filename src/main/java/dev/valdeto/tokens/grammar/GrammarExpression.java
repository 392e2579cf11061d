package dev.valdeto.tokens.grammar;

import dev.valdeto.enums.PatternType;
import dev.valdeto.tokens.Token;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A pattern entry that takes a run of tokens, up to the next literal of the pattern, as one group.
 */
public class GrammarExpression extends GrammarToken<Void> {

    public GrammarExpression() {
        super("expr", null);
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
        return "expr";
    }

    @Override
    public boolean equals(Object other) {
        return !Objects.isNull(other) && other instanceof GrammarExpression;
    }
}
