/*
 * Abstract NativeError handler that links no JVM exceptions. It publishes each errorMap key into a
 * LARFContext as a prototype, and can look a key up again from its constant.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.VariableType;
import dev.valdeto.error.NativeError;

import java.util.Map;

public abstract class NativeErrorHandler extends ErrorHandler<NativeError> {

    protected NativeErrorHandler(String value) {
        super(value);
    }

    @Override
    public void initJVMErrorMappings() {
        // Native Errors do not map to an JVM Error
    }

    public void loadTypes(LARFConfig config, LARFContext context) {
        errorMap.keySet()
                .forEach(e ->
                        context.set(e, config.getErrorInstance(e), VariableType.PROTOTYPE));
    }

    /**
     * Scans the entries for the first whose value equals errorType and returns its key, or null
     * when none matches; with duplicate values the result follows the map's iteration order.
     */
    public String getTypeValues(final NativeError errorType) {
        return errorMap.entrySet().stream()
                .filter(e -> e.getValue().equals(errorType))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }
}
