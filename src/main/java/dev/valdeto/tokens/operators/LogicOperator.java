/*
 * Abstract logic operator token over LogicalOperatorType. Its constructor gives OperatorHandler a
 * display name and a regex pattern, and OperatorHandler then calls initOperators to fill the
 * symbol tables. Processing returns the token itself in an immutable one-element list.
 */
package dev.valdeto.tokens.operators;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.operators.LogicalOperatorType;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public abstract class LogicOperator extends OperatorHandler<LogicalOperatorType> {

    protected LogicOperator(String value) {
        super(LogicalOperatorType.class, "Logic Operator", value);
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
     * Returns a fresh empty array, so no order groups are declared; unlike the other four operator
     * bases here, this one implements getOperatorOrder.
     */
    @Override
    public String[][] getOperatorOrder() {
        return new String[][] {};
    }

    @Override
    public int getHandlerOrder() {
        return 5;
    }
}
