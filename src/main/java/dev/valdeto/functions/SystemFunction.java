package dev.valdeto.functions;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.tokens.Token;

import java.util.List;

/**
 * A System function is a means for a programming language project to define a set of
 * functions which are always available to developers of programs within the language.
 * These functions allow for common and core function that can be used throughout the
 * language to always be available.
 *
 */
public interface SystemFunction {

    /**
     * Compares the expected pattern to a provided value.
     * @param value The name of the function to call
     *
     * If the value is a match, then true is returned. If it does not match,
     * false is returned.
     *
     * @return true/false to indicate if the value is a match
     */
    boolean isMatch(String value);

    /**
     * Executes this function within the context of a gathering provided by the language.
     * @param config the LARF configuration to use for the function
     * @param arguments a list of arguments for the function call
     *
     * The arguments need to be properly ordered and have proper values. If an invalid
     * value or an invalid state is reached, validation is not conducted by this
     * function; therefore, the function should only be called with parsed inputs.
     * Additionally, a value should be returned if appropriate. If no value needs
     * to be returned, a token with no value should be returned.
     *
     * @return a token indicating the result of the execution
     */
    Token<?> execute(LARFConfig config, List<Token<?>> arguments);

}
