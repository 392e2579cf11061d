package dev.valdeto.enums;

/**
 * This enum is here to standardize the codes that are used during parser operations.
 * <br><br>
 * Flags:<br>
 * BREAK - The parser should stop parsing, even though some work is incomplete<br>
 * CONTINUE - The parser should continue onto the next operation, skipping any remaining incomplete work<br>
 * RETURN - The parser should exit the scope<br>
 * ERROR - An error has occurred, and a runtime exception should be thrown<br>
 * EXIT - A system interrupt is initiated, requiring a system exit
 */
public enum ParserFlag {
    /**
     * The flags differ in how pending work is treated: BREAK stops, CONTINUE skips the rest,
     * RETURN leaves the scope.
     */
    BREAK,
    CONTINUE,
    RETURN,
    RETURN_GROUP,
    ERROR,
    JUMP,
    EXIT
}
