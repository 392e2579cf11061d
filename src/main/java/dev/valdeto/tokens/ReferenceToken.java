package dev.valdeto.tokens;

import dev.valdeto.enums.PatternType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NoArgsConstructor;

/**
 * Denotes a reference token. This extends the token, providing a mechanic for referencing
 * a token type.
 *
 * @param <T> The type to use.
 */
@NoArgsConstructor
public abstract class ReferenceToken<T> extends Token<T> {
    /**
     * Creates a new reference token.
     *
     * @param name The name.
     * @param value The value.
     */
    protected ReferenceToken(String name, T value) {
        super(name, value);
    }

    /**
     * Retrieve the pattern type. This <b>must</b> be a regex type.
     *
     * @return The pattern type.
     */
    @Override
    public final PatternType getPatternType() {
        // This is final because isMatch always compiles getPattern() as a regex.
        return PatternType.REGEX;
    }

    /**
     * Determines if this reference token applies to the provided value.
     *
     * @param value The value.
     * @return {@code true} if the value matches.
     */
    public boolean isMatch(String value) {
        // The pattern is compiled on every call, and getPatternFlags() is not applied here. find()
        // matches anywhere in the value unless the pattern is anchored.
        Pattern p = Pattern.compile(getPattern());
        Matcher m = p.matcher(value);
        return m.find();
    }
}
