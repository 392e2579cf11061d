package dev.valdeto.tokens;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.parser.LARFParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A run of tokens kept together: a part of a statement filled from the source, or one line of a
 * program. The parser runs a group as the expression it holds. A group has no value, so two groups
 * are only equal when they are the same group.
 */
@Getter
@Setter
public class TokenGroup extends Token<Void> {
    private String groupId;
    @Setter(AccessLevel.NONE)
    private List<Token<?>> tokens;
    /**
     * Set on a line of a program that another line follows: it is run for what it does, and its
     * value is not calculated with those of the lines beside it.
     */
    private boolean expression;

    public TokenGroup() {
        this(new ArrayList<>());
    }

    /**
     * @param tokens The tokens of the group, copied so the caller may clear its list
     */
    public TokenGroup(List<Token<?>> tokens) {
        this(null, tokens);
    }

    public TokenGroup(String groupId, List<Token<?>> tokens) {
        super("TokenGroup", null);
        this.groupId = groupId;
        this.tokens = new ArrayList<>(tokens);
    }

    /**
     * @return The tokens of this group with those of nested groups in their place
     */
    public List<Token<?>> getFlatTokens() {
        return tokens.stream()
                .flatMap(t -> t instanceof TokenGroup group ? group.getFlatTokens().stream() : Stream.of(t))
                .collect(Collectors.toList());
    }

    @Override
    public Token<Void> createToken(String capture) {
        return new TokenGroup();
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
        return Collections.singletonList(parser.processExpression(tokens, context));
    }

    @Override
    public String toString() {
        return tokens.stream().map(Token::toSimpleString).collect(Collectors.joining(" "));
    }
}
