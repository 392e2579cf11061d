package dev.valdeto.tokens;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.parser.LARFParser;

import java.util.List;

/**
 * Parser functions will have generic tokens
 * mapped to them. However unlike value based tokens
 * this will process every token in the groups.
 */
public interface TokenInstance {

    /**
     * Processes this function using the parameters
     * that were provided.
     *
     * @param source The source used to mapping to the instance.
     * @param parser The parser.
     * @param context The context.
     * @param config The config.
     * @param target The target.
     * @param params The parameters that were provided.
     *
     * @return If this returns {@code null} then the response is
     * not going to be captured.
     */
    List<Token<?>> process(Token<?> source,
                           LARFParser parser,
                           LARFContext context,
                           LARFConfig config,
                           String target,
                           List<Token<?>> params);

    /**
     * Creates a new token instance. The name should be the
     * same name as the type name. If the {@link #getTypeName()}
     * returns {@code null} then it's okay to return {@code null}
     * here as well.
     *
     * @param parser The parser.
     * @param context The context.
     * @param config The config.
     *
     * @return The token instance.
     */
    Token<?> createInstance(LARFParser parser,
                            LARFContext context,
                            LARFConfig config);

    /**
     * If this instance has children,
     * what the identifier is.
     *
     * @return The identifier, may be {@code null}.
     */
    String getTypeName();

    /**
     * Any dependent package function imports.
     *
     * @return May return a non-null, empty list.
     */
    List<String> getDependencies();

    /**
     * Retrieves the body group for
     * the contents of the function.
     *
     * @return The body group.
     */
    TokenGroup getBodyGroup();

    /**
     * Retrieves the parameter group,
     * this may return an empty token group.
     *
     * @return The parameter token group.
     */
    TokenGroup getParameterGroup();
}
