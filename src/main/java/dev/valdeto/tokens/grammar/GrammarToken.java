/*
 * Abstract grammar token base that adds optional and persist flags through Lombok; process does
 * nothing and returns null.
 */
package dev.valdeto.tokens.grammar;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * callSuper = true makes equality combine Token's equals with both flags; the placeholder
 * subclasses override it to compare by class only.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class GrammarToken<T> extends Token<T> {

    private boolean optional;
    private boolean persist;

    public GrammarToken(final String syntax, T value) {
        super(syntax, value);
    }

    @Override
    public List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
        return null;
    }
}
