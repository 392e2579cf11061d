package dev.valdeto.tokens.base;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NoArgsConstructor;

/**
 * Denotes a basic token that can be used
 * to resolve explicit field references.
 */
@NoArgsConstructor
public class TokenValue extends Token<Object> {

    public TokenValue(Object value) {
        super("Token", value);
    }

    @Override
    public PatternType getPatternType() {
        return PatternType.REGEX;
    }

    @Override
    public String getPattern() {
        // This is anchored, so it takes only the leading run of letters, digits and underscores.
        // For example, "abc_1" from "abc_1+2".
        return "^[a-zA-Z0-9_]+";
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
    public Token<Object> createToken(String value) {
        return new TokenValue(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Token<?> token = (Token<?>) o;
        // If either is a * then it means allow.
        if ("*".equalsIgnoreCase(token.getValue(String.class)) || "*".equalsIgnoreCase(this.getValue(String.class))) {
            return true;
        }
        // As in Token, a null value equals only itself.
        return Objects.nonNull(getValue()) && getValue().equals(token.getValue());
    }

    @Override
    public String toString() {
        // A null value prints as "null" rather than throwing.
        return Objects.isNull(getValue()) ? "null" : getValue().toString();
    }

    @Override
    public Token<?> set(LARFContext context, Token<?> value) {
        // When this token is not known to the context but has a pre-resolved
        // token, assign through the pre-resolved reference instead.
        if (Objects.nonNull(getValue()) && Objects.isNull(context.getContextObject(getValue().toString())) && Objects.nonNull(this.getPreResolved())) {
            String tokenRef = getPreResolved().getValue().toString();
            String dataType = context.getDataType(tokenRef);
            // The data type is looked up under the pre-resolved reference, so the assignment keeps
            // that variable's type.
            context.set(tokenRef, value, dataType);
        } else {
            // A null value falls back to the token name as the context key.
            String tokenRef = Objects.isNull(getValue()) ? getName() : getValue().toString();
            String dataType = context.getDataType(tokenRef);
            context.set(tokenRef, value, dataType);
        }
        // Returns the assigned value, not this token.
        return value;
    }
}
