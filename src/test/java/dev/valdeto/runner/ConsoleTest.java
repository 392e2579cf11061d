/*
 * Runs CalcRunner.main on scripted standard input and captures standard output and error in one
 * buffer. It checks the banner, results, errors, the exit command and the multi-line mode that a
 * terminator argument switches on. The System streams are saved when the test instance is created
 * and restored after each test.
 */
package dev.valdeto.runner;

import dev.valdeto.example.CalcRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsoleTest {
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /**
     * Standard output and error both write here, so their messages appear in the order they were
     * printed.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private String run(String input, String... args) {
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        CalcRunner.main(args);
        return printed.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void restore() {
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    void printsResultsAndErrorsUntilExit() {
        String output = run("2 + 3 * 4\nx = 5\nx * 2\n2 + 3 +\n10 / 4.0\nexit\n99\n");
        assertTrue(output.startsWith("\nCalc Test Utility\n=================\n"), output);
        assertTrue(output.contains("Result: 14 (Type: Integer, Time taken: "), output);
        assertTrue(output.contains("Result: 10 (Type: Integer"), output);
        assertTrue(output.contains("Error: Error calculating op with hanging operator: 5 +"), output);
        assertTrue(output.contains("Result: 2.5 (Type: Double"), output);
        assertTrue(!output.contains("99"), output);
    }

    @Test
    void gathersLinesUntilTheTerminator() {
        // With ; as terminator, lines collect until a line holding only the terminator, even
        // indented; "result + 0 ;" ends on the same line and is rejected.
        String output = run("x = 6\nresult = x * 7\n;\nresult + 0 ;\nx\n  ;\n", ";");
        assertTrue(output.contains("[Multi-line enabled]"), output);
        assertTrue(output.contains("Result: 42 (Type: Integer"), output);
        assertTrue(output.contains("Expression not terminated with the terminating character(s) on a new line!"), output);
        assertTrue(output.contains("Result: 6 (Type: Integer"), output);
    }
}
