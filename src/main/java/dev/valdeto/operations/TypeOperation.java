/*
 * Base for binary operations on one kind of operand: subclasses use canHandle to say which
 * left/operator/right combinations they accept and implement process. processOperation runs
 * process with a callback that throws UnhandledOperationException. If that escapes and either
 * operand has a pre-resolved token, it finds the operation that accepts the pre-resolved tokens
 * and retries with it on the original operands.
 */
package dev.valdeto.operations;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.exception.UnhandledOperationException;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.operators.OperatorHandler;

import java.util.Objects;

@SuppressWarnings("unchecked")
public abstract class TypeOperation {

    /**
     * Label used only in the unhandled-operation message.
     */
    private final String type;

    protected TypeOperation(String type) {
        this.type = type;
    }

    public abstract boolean canHandle(Token<?> left, OperatorHandler<?> operator, Token<?> right);

    public Token<?> processOperation(LARFConfig config,
                                             LARFContext context,
                                             Token<?> left,
                                             OperatorHandler<?> operator,
                                             Token<?> right) {
        try {
            // A subclass calls this event when it cannot combine the operands; it throws instead
            // of returning a token.
            return process(config, context, left, operator, right, () -> {
                throw new UnhandledOperationException(String.format("Unable to handle %s operation with operator '%s' (values = '%s' and '%s')",
                        type, operator, left.getValue(), right.getValue()));
            });
        }
        catch (UnhandledOperationException ex) {
            if (Objects.nonNull(left.getPreResolved()) || Objects.nonNull(right.getPreResolved())) {
                TypeOperation found = getTypeOperation(config, left.getPreResolved(), operator, right.getPreResolved());
                // Retry only with a different operation, so this one is not re-entered; otherwise
                // the original exception is rethrown.
                if (!equals(found)) {
                    return found.processOperation(config, context, left, operator, right);
                }
            }
            throw ex;
        }
    }

    /**
     * The first registered operation, in list order, whose canHandle accepts the operands;
     * otherwise the config's default operation.
     */
    protected TypeOperation getTypeOperation(LARFConfig config, Token<?> left, OperatorHandler<?> operator, Token<?> right) {
        return config.getTypeOperations().stream()
                .filter(o -> o.canHandle(left, operator, right))
                .findFirst().orElse(config.getDefaultTypeOperation());
    }

    protected abstract Token<?> process(LARFConfig config,
                                         LARFContext context, Token<?> left,
                                         OperatorHandler<?> operator,
                                         Token<?> right, UnhandledEvent event);
}
