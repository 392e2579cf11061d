/*
 * Unchecked exception that asks the context to build an error token while it is being constructed,
 * and keeps that token. The four constructors differ in two ways: whether an expression is given
 * (otherwise the literal "None" is used), and whether trace elements are passed in or taken from
 * the top of the token stack.
 */
package dev.valdeto.exception;

import dev.valdeto.context.LARFContext;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.tokens.Token;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Handles any and all exceptions generated due to errors found in language
 * source. Exceptions of this type should not be thrown by LARF.
 *
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class LanguageException extends RuntimeException {

    /**
     * The token returned by the context's throwError; Lombok generates its getter and setter.
     */
    private Token<?> error;

    public LanguageException(LARFContext context, String message) {
        super(message);
        // Peeks rather than pops, so the token stack is left unchanged, and builds a one-element
        // trace from the top token.
        this.error = context.throwError("None", Collections.singletonList(context.getTokenStack().peek().getTraceElement()), message);
    }

    public LanguageException(LARFContext context, String message, List<TraceElement> traceElements) {
        super(message);
        // The caller's trace list is passed on as given, with no stack lookup.
        this.error = context.throwError("None", traceElements, message);
    }

    public LanguageException(LARFContext context, String expression, String message) {
        super(message);
        this.error = context.throwError(expression, Collections.singletonList(context.getTokenStack().peek().getTraceElement()), message);
    }

    public LanguageException(LARFContext context, String expression, String message, List<TraceElement> traceElements) {
        super(message);
        this.error = context.throwError(expression, traceElements, message);
    }
}
