package dev.valdeto.tokens.errors;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenGroup;
import dev.valdeto.tokens.TokenInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A base class for an error instance, this is used
 * for exposing 'throws' data to the parser. It simply
 * allows for the parser to not throw an exception as
 * well as registering which errors a method may throw.
 *
 * <p>
 * By default this does nothing, as it does not have any
 * data.
 * </p>
 */
public class ErrorInstance extends Token<String> implements TokenInstance {

    /**
     * The value is the error type name that getTypeName() returns.
     */
    public ErrorInstance(String value) {
        super("ErrorInstance", value);
    }

    @Override
    public Token<String> createToken(String value) {
        // Copy the default properties onto the new instance.
        return cloneDefaultProperties(new ErrorInstance(value));
    }

    @Override
    public PatternType getPatternType() {
        // With no pattern type or pattern, this is never matched from source text; instances come
        // from createToken.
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
    protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
        return Collections.singletonList(this);
    }

    @Override
    public List<Token<?>> process(Token<?> source, LARFParser parser, LARFContext context, LARFConfig config, String target, List<Token<?>> params) {
        // Params are ignored; returning itself keeps the throws data in the result.
        return Collections.singletonList(this);
    }

    @Override
    public Token<?> createInstance(LARFParser parser, LARFContext context, LARFConfig config) {
        // Never creates an instance; this token only records which errors may be thrown.
        return null;
    }

    @Override
    public String getTypeName() {
        return getValue();
    }

    @Override
    public List<String> getDependencies() {
        // A fresh empty list or group is built per call, so a caller mutating one does not affect
        // later calls.
        return new ArrayList<>();
    }

    @Override
    public TokenGroup getBodyGroup() {
        return new TokenGroup();
    }

    @Override
    public TokenGroup getParameterGroup() {
        return new TokenGroup();
    }
}
