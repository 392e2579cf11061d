/*
 * Contract for list reducers: meetsCriteria tests whether a token list fits, and apply reduces it.
 */
package dev.valdeto.operations;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.tokens.Token;

import java.util.List;

public interface LogicOperation {
    boolean meetsCriteria(List<Token<?>> values);
    void apply(LARFConfig config, LARFContext context, List<Token<?>> values);
}
