/*
 * Describes a bracketed part of a grammar pattern: it holds its own entries, can be optional and
 * repeating, and always counts as a capture, so what it matches is gathered under its own id. The
 * getId and isRepeatable overrides pass those settings to the GrammarToken base.
 */
package dev.valdeto.tokens.grammar;

import dev.valdeto.enums.PatternType;
import dev.valdeto.tokens.Token;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A nested run of pattern entries, which may be optional and may repeat. Its group id names the
 * token group its captures are gathered in.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class GrammarGroup extends GrammarToken<Void> {
    private final String groupId;
    private final boolean multiple;

    public GrammarGroup(List<Token<?>> patternTokens, boolean optional, boolean multiple) {
        super("group", null);
        // A random id per instance, and Lombok's equality includes it, so two groups built from
        // the same entries do not compare equal.
        this.groupId = UUID.randomUUID().toString();
        this.multiple = multiple;
        setPatternTokens(patternTokens);
        setOptional(optional);
    }

    @Override
    protected String getId() {
        return groupId;
    }

    @Override
    protected boolean isRepeatable() {
        return multiple;
    }

    @Override
    public boolean isCaptureToken() {
        return true;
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
    public String toString() {
        // The suffix works as in a regex: repeating and optional gives "*", repeating alone "+",
        // optional alone "?", neither nothing; e.g. optional repeating entries "expr ," print as
        // "[expr ,]*".
        return String.format("[%s]%s", String.join(" ", getPatternTokens().stream().map(Token::toString).toList()),
                multiple ? (isOptional() ? "*" : "+") : (isOptional() ? "?" : ""));
    }
}
