package dev.valdeto.tokens;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.parser.LARFParser;

import java.util.List;

/**
 * A token parameters provides parameter data for
 * when tokens are being resolved. This can also
 * include resolving outer methods.
 */
public interface TokenParameters extends TokenExtension {

    /**
     * Processes the parameters. The list is guaranteed to be
     * non-null. If this returns {@code null} then any references
     * to this target will result in an error.
     *
     * @param parser The parser.
     * @param context The context.
     * @param config The config.
     * @param params The args.
     *
     * @return The result of the parameter evaluation.
     */
    List<Token<?>> process(LARFParser parser,
                           LARFContext context,
                           LARFConfig config,
                           List<Token<?>> params);
}
