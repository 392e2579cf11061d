/*
 * Abstract arithmetic operator token. Its constructor gives OperatorHandler the
 * ArithmeticOperatorType enum, a display name and a regex pattern, and OperatorHandler then calls
 * initOperators to fill the symbol tables. Processing returns the token itself in an immutable
 * one-element list.
 */
package dev.valdeto.tokens.operators;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.operators.ArithmeticOperatorType;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public abstract class ArithmeticOperator extends OperatorHandler<ArithmeticOperatorType> {

    protected ArithmeticOperator(String pattern) {
        super(ArithmeticOperatorType.class, "Arithmetic Operator", pattern);
    }

    @Override
    public PatternType getPatternType() {
        return PatternType.REGEX;
    }

    @Override
    public Optional<String> getGuidance(String token, List<Integer> validGroups) {
        return Optional.empty();
    }

    @Override
    public List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
        return Collections.singletonList(this);
    }

    /**
     * Ranks 1 among the operator bases here: bitwise 2, assignment 3, comparison 4, logic 5.
     */
    @Override
    public int getHandlerOrder() {
        return 1;
    }
}
