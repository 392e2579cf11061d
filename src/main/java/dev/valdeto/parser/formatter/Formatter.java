package dev.valdeto.parser.formatter;

import dev.valdeto.tokens.Token;

import java.util.Optional;

/**
 * A formatter will provide optional formatting logic for a specific given {@link Class}.
 * When the <code>Resolved Token</code> has a class that {@link Class#isAssignableFrom} from the provided
 * class in {@link #isMatch(Object)} is executed, it will then attempt to apply the provided
 * formatting within the method {@link #format(Object)}. <br><br>
 * An <pre><code>Optional.empty()</code></pre> return from the format method will indicate that
 * no update was performed. The provided <code>Resolved Token</code> will not be updated to the
 * newly formatted result in this scenario. <br><br>
 * When returning a value from the <code>format</code> method to transform the resolved token,
 * the value returned will <strong>always be the object, not a token. LARF will handle boxing it</strong>,
 * the value should <strong>not be boxed in a <pre><code>Token</code></pre></strong>.
 */
public abstract class Formatter <T> {

    public abstract boolean isMatch(Object value);

    public abstract Optional<T> format(Object value);

    protected Object recursiveUnwrap(Token<?> token) {
        if (token.getValue() instanceof Token<?>) {
            return recursiveUnwrap((Token<?>)token.getValue());
        }
        return token.getValue();
    }
}
