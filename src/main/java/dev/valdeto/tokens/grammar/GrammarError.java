/*
 * Value-less grammar placeholder named "error": it has no pattern or pattern type, gives no
 * guidance, returns null instead of a token and reports itself as a capture token. Equality and
 * hashing depend on the class alone.
 */
package dev.valdeto.tokens.grammar;

import dev.valdeto.enums.PatternType;
import dev.valdeto.tokens.Token;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class GrammarError extends GrammarToken<Void> {

    public GrammarError() {
        super("error", null);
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
        return "error";
    }

    /**
     * Every GrammarError equals every other one, whatever its optional or persist flags, so all
     * of them hash alike.
     */
    @Override
    public boolean equals(Object other) {
        // instanceof is already false for null, and it also admits subclasses, which then compare
        // equal.
        return !Objects.isNull(other) && other instanceof GrammarError;
    }

    @Override
    public int hashCode() {
        return GrammarError.class.hashCode();
    }
}
