package dev.valdeto.enums;

/**
 * This enum is here to list pattern types which might be used for extended operations
 * within a language definition.
 * <br><br>
 * Types:<br>
 * REGEX - The provided pattern is a regular expression<br>
 * GRAMMAR - The provided pattern is a grammar based language.
 */
public enum PatternType {
    /**
     * Tells the consumer how to read the pattern text: as a regular expression or as a grammar.
     */
    REGEX,
    GRAMMAR
}
