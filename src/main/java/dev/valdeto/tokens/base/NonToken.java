package dev.valdeto.tokens.base;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Source text that is a literal of a grammar pattern (a keyword, a bracket, a comma) rather than
 * a value. It matches a literal entry by value and never fills a typed capture.
 */
public class NonToken extends Token<String> {

    public NonToken(String value) {
        super("Non-Token", value);
    }

    @Override
    public Token<String> createToken(String capture) {
        return new NonToken(capture);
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
    protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
        return Collections.singletonList(this);
    }
}
