package dev.valdeto.tokens;

import dev.valdeto.callback.ReferenceCallback;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.parser.LARFParser;

import java.util.List;

/**
 * Allows for callback based requests. This is
 * typically used to support recursive based parsing.
 */
public interface TokenCallback {
    /**
     * Allows a token to process other tokens,
     * in this cause the array of child tokens.
     * If this has no body group, this should
     * result in an empty list being returned.
     *
     * @param parser The parser.
     * @param context The context.
     * @param config The config.
     * @param callback The callback reference.
     * @return The list of tokens.
     */
    List<Token<?>> process(LARFParser parser,
                           LARFContext context,
                           LARFConfig config,
                           ReferenceCallback callback);
}
