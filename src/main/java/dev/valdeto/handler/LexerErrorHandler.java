/*
 * Contract for error checks run over lexer output, container stack and token lists.
 */
package dev.valdeto.handler;

import dev.valdeto.tokens.Token;

import java.util.List;
import java.util.Stack;

public interface LexerErrorHandler {
    void performCheck(String dataId, Stack<Token<?>> containers, List<Token<?>> result, List<Token<?>> tokens);
}
