/*
 * Concrete ErrorHandler over the enums-package TypeError that wires up no handlers and no JVM
 * mappings. Its static factory builds a complete, non-native error token that is already marked as
 * thrown.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.TypeError;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.tokens.Token;

import java.util.List;

public class TypeErrorToken extends ErrorHandler<TypeError> {

    public TypeErrorToken(String errorType) {
        super(errorType);
    }

    @Override
    public void initErrorHandlers() {
        // Type error tokens are created explicitly. No Error Handling Required
    }

    @Override
    public void initJVMErrorMappings() {
        // Type error tokens are created explicitly. No JVM Mapping Required
    }

    /**
     * Uses identifier as the error type, builds the stack trace from context and traceElement, and
     * takes the first trace element as the error's own position. traceElement must therefore be
     * non-empty, or get(0) throws IndexOutOfBoundsException. The language name is read from
     * config.
     */
    public static Token<?> createHandler(String expression, String identifier, String message,
                                         LARFConfig config, List<TraceElement> traceElement,
                                         LARFContext context) {
        ErrorHandler<?> error = new TypeErrorToken(identifier);
        error.setMessage(message);

        List<String> stackTrace = constructStackTrace(context, traceElement);

        error.setExecutedExpression(expression);
        error.setStackTrace(stackTrace);
        error.setNative(false);
        error.setLanguageName(config.getLanguageID());
        error.setShowNative(false);
        error.setTraceElement(traceElement.get(0));
        error.setThrown(true);

        return error;
    }
}
