/*
 * Recognises a line break together with the spaces and tabs around it as a single token;
 * createToken wraps each matched text in a new token, and process returns that token itself
 * unchanged.
 */
package dev.valdeto.tokens.base;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Represents a (set of) whitespace character tokens.
 */
public class WhitespaceToken extends Token<String> {

    public WhitespaceToken() {
    }

    public WhitespaceToken(String value) {
        super("Whitespace-Token", value);
    }

    @Override
    public PatternType getPatternType() {
        return PatternType.REGEX;
    }

    @Override
    public String getPattern() {
        // Anchored at the start and needs exactly one newline, so "  \n\t" matches whole while "
        // " or "a\n" does not; a second newline begins another match.
        return "^[ \t]*\n[ \t]*";
    }

    @Override
    public List<Integer> getPatternFlags() {
        return Arrays.asList(Pattern.CASE_INSENSITIVE);
    }

    @Override
    public Optional<String> getGuidance(String token, List<Integer> groupsCount) {
        return Optional.empty();
    }

    @Override
    public List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
        return Collections.singletonList(this);
    }

    @Override
    public Token<String> createToken(String value) {
        // Uses the named constructor so the matched text becomes the value under the
        // "Whitespace-Token" name.
        return new WhitespaceToken(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Token<?> token = (Token<?>) o;
        // Objects.equals makes two tokens with null values equal, and matches only the exact same
        // whitespace text.
        return Objects.equals(getValue(), token.getValue());
    }
}
