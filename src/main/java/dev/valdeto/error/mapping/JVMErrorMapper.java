/*
 * Turns a Java runtime exception into an error token by offering it to each error handler in the
 * configuration, in list order, and keeping the first token a handler produces.
 */
package dev.valdeto.error.mapping;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.tokens.Token;

import java.util.List;
import java.util.Optional;

public class JVMErrorMapper {

    public Token<?> mapError(String expression, LARFConfig config, LARFContext context, List<TraceElement> traceElement, RuntimeException e) {
        // Handlers that return an empty Optional are skipped, and the lazy stream stops at the
        // first match, so later handlers are never called. Only that token is marked thrown, and
        // if no handler matches, the original exception is rethrown unchanged.
        return config.getErrorHandlers().stream()
                .map(eh -> eh.createHandler(expression, e, config, traceElement, context))
                .filter(Optional::isPresent).map(Optional::get)
                .peek(token -> token.setThrown(true))
                .findFirst()
                .orElseThrow(() -> e);
    }
}
