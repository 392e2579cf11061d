package dev.valdeto.runner;

import dev.valdeto.exception.IndentationException;
import dev.valdeto.exception.LexerException;
import dev.valdeto.exception.ParserException;
import dev.valdeto.exception.UnhandledOperationException;
import dev.valdeto.model.ExpressionResult;
import dev.valdeto.processor.LARFProcessor;

import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;

import lombok.Getter;
import lombok.Setter;

/**
 * Utility class for running LARF expressions.
 */
public abstract class LARFRunner {
    /**
     * Only affects the four LARF exception types below. Any other exception always prints its full
     * stack trace.
     */
    @Setter
    @Getter
    private static boolean enableStackTrace;

    /**
     * Runs a LARF expression. Multi line support is disabled.
     *
     * @param name The name of the runner.
     * @param processor The LARF processor. Whatever language does not matter.
     */
    protected static void run(String name, LARFProcessor processor) {
        run(name, processor, Optional.empty());
    }

    /**
     * Runs a LARF expression. Multi line support is enabled.
     *
     * @param name The name of the runner.
     * @param processor The LARF processor. Whatever language does not matter.
     * @param endInput The end input.
     */
    protected static void run(String name, LARFProcessor processor, String endInput) {
        run(name, processor, Optional.of(endInput));
    }

    /**
     * Runs a LARF expression.
     *
     * @param name The name of the runner.
     * @param processor The LARF processor. Whatever language does not matter.
     * @param endInput The end input. Optional.
     */
    private static void run(String name, LARFProcessor processor, Optional<String> endInput) {
        String currentLine;
        StringBuilder inputMulti = new StringBuilder();
        var appHeader = String.format("\n%s Test Utility", name);
        System.out.println(appHeader);
        // The header starts with "\n", so the underline is one shorter than the header string. For
        // name "Calc", the header has length 18 and the underline has 17 '=' characters, matching
        // "Calc Test Utility".
        System.out.println(String.format("%" + (appHeader.length() - 1) + "s", "").replace(' ', '='));
        endInput.ifPresent(s -> System.out.printf("[Multi-line enabled] Please add <newline> + '%s' + <return> to the end of a finished expression to evaluate the result.%n", s));
        var scanner = new Scanner(System.in);
        // A line reading "exit" in any case, or the end of input, stops the loop. In multi-line
        // mode, any lines already buffered are discarded.
        while (scanner.hasNextLine() && !(currentLine = scanner.nextLine()).equalsIgnoreCase("exit")) {
            if (endInput.isPresent() && !currentLine.endsWith(endInput.get())) {
                // Each buffered line gets " \n" appended, so line breaks reach the processor.
                inputMulti.append(currentLine.concat(" \n"));
                continue;
            }
            // The terminating character(s) must be on a line of their own.
            if (endInput.isPresent() && !currentLine.trim().equals(endInput.get())) {
                System.err.println("Expression not terminated with the terminating character(s) on a new line! Please try again.");
                // A misplaced terminator discards the whole buffered expression, not just this
                // line.
                inputMulti.setLength(0);
                continue;
            }
            if (endInput.isPresent()){
                // This line is only leading whitespace plus the terminator, so only that
                // whitespace is appended.
                inputMulti.append(currentLine, 0, currentLine.length() - endInput.get().length());
            } else {
                inputMulti.append(currentLine);
            }
            try {
                // The timing covers processing only, not the printing below.
                long before = System.currentTimeMillis();
                ExpressionResult<?> result = processor.process(inputMulti.toString());
                System.out.printf("Result: %s (Type: %s, Time taken: %dms)%n", result.getValue(), Objects.isNull(result.getValue()) ? "Null" : result.getValue().getClass().getSimpleName(), (System.currentTimeMillis() - before));
            } catch (ParserException | LexerException | IndentationException | UnhandledOperationException ex) {
                if (enableStackTrace) {
                    ex.printStackTrace();
                } else {
                    System.err.println("Error: " + ex.getMessage());
                }
            } catch (Exception ex) {
                System.err.println("An unhandled error occurred. If this is a LARF issue, please raise this at https://www.issues.example");
                ex.printStackTrace();
            } finally {
                // Clearing the buffer in finally stops a failed expression from leaking into the
                // next one.
                inputMulti.setLength(0);
            }
        }
    }

}
