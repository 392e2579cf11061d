package dev.valdeto.enums;

/**
 * This enum is here to list supported code block styles.
 * This is used by a language definition to denote what kind of indentation will be used.
 * <br><br>
 * Styles:<br>
 * DELIMITER - Indents are denoted by start and end tokens (such as {} in Java)<br>
 * WHITESPACE_FIXED - Indents are denoted with whitespace and a known constant<br>
 * WHITESPACE_IDENTIFY - Indents are denoted with whitespace, but the indent size is derived from the first indent
 */
public enum CodeBlockStyle {
    DELIMITER,
    WHITESPACE_FIXED,
    /**
     * The indent width is not configured here; the first indented line fixes it for the rest.
     */
    WHITESPACE_IDENTIFY
}
