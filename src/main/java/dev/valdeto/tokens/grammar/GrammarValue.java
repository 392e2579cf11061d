package dev.valdeto.tokens.grammar;

import dev.valdeto.enums.PatternType;
import dev.valdeto.tokens.Token;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A pattern entry that is either a literal (a keyword, a bracket) the source must hold, or a
 * capture that takes one token whose value is of the class named by {@link #getValueType()}.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class GrammarValue extends GrammarToken<String> {
    private final boolean capture;
    /**
     * The simple class name of the value a capture takes, e.g. "String".
     */
    private final String valueType;

    /**
     * Creates a literal entry.
     *
     * @param literal The text the source must hold
     */
    public GrammarValue(String literal) {
        super(literal, literal);
        this.capture = false;
        this.valueType = null;
    }

    /**
     * Creates a capture entry.
     *
     * @param syntax    The text of the entry in the pattern
     * @param valueType The simple class name of the value it takes
     */
    public GrammarValue(String syntax, String valueType) {
        super(syntax, syntax);
        this.capture = true;
        this.valueType = valueType;
    }

    @Override
    public boolean isCaptureToken() {
        return capture;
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
    public Optional<String> getGuidance(String match, List<Integer> guess) {
        return Optional.empty();
    }

    @Override
    public Token<String> createToken(String value) {
        return null;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
