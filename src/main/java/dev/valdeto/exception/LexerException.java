package dev.valdeto.exception;

/**
 * Raised while turning source text into tokens: an unmatched pattern, a statement that ends early
 * or a handler that cannot be scanned.
 */
public class LexerException extends RuntimeException {
    public LexerException(String message) {
        super(message);
    }
}
