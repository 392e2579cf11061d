package dev.valdeto.lexer;

import dev.valdeto.model.LexerResult;
import dev.valdeto.tokens.Token;

/**
 * Turns text into tokens.
 *
 * @param <T> The kind of token the lexer produces
 */
public interface Lexer<T extends Token<?>> {

    /**
     * Tokenizes text whose source has no name.
     */
    LexerResult<Token<?>> tokenize(String text);

    /**
     * Tokenizes text, naming its source in the trace of each token.
     *
     * @param text     The text to read
     * @param sourceId The name of the source, e.g. a file name
     */
    LexerResult<Token<?>> tokenize(String text, String sourceId);
}
