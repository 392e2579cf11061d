/*
 * Tests three parser features on CalcConfig: result formatters, the EXIT parser flag and debug
 * tracing. FeatureConfig registers QuitToken ahead of the defaults and adds WholeNumberFormatter
 * in initProperties. Tests that check printed text redirect System.out into a byte buffer, and the
 * original stream is put back after each test.
 */
package dev.valdeto.parser;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.ParserFlag;
import dev.valdeto.enums.PatternType;
import dev.valdeto.example.CalcConfig;
import dev.valdeto.parser.formatter.Formatter;
import dev.valdeto.processor.LARFProcessor;
import dev.valdeto.tokens.Token;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParserFeaturesTest {
    /**
     * Kept so restore can put the original stream back.
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * "quit" ends the program.
     */
    static class QuitToken extends Token<String> {
        QuitToken() {
            super("Quit", "quit");
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            return "^quit\\b";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new QuitToken();
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // Raising EXIT ends the program; the test expects a null value and a termination
            // message on standard output.
            addParserFlag(ParserFlag.EXIT);
            return Collections.singletonList(this);
        }
    }

    static class WholeNumberFormatter extends Formatter<Integer> {
        @Override
        public boolean isMatch(Object value) {
            // Applies only to Double results; integer results such as 1 + 2 pass through
            // untouched.
            return value instanceof Double;
        }

        @Override
        public Optional<Integer> format(Object value) {
            double number = (Double) value;
            // A whole double becomes an Integer, 5.0 to 5; otherwise empty, and 2.5 is returned
            // unchanged.
            return number == Math.rint(number) ? Optional.of((int) number) : Optional.empty();
        }
    }

    static class FeatureConfig extends CalcConfig {
        @Override
        protected void initTokenHandlers() {
            addTokenHandler(new QuitToken());
            super.initTokenHandlers();
        }

        @Override
        protected void initProperties() {
            // super.initProperties is not called here.
            addFormatter(new WholeNumberFormatter());
        }
    }

    private void capture() {
        // Auto-flush is on, so the buffer holds everything printed when it is read.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.setOut(out);
    }

    @Test
    void formattersTurnMatchingResults() {
        LARFProcessor processor = new LARFProcessor(new FeatureConfig());
        assertEquals(5, processor.process("10 / 2.0").getValue());
        assertEquals(2.5, processor.process("10 / 4.0").getValue());
        assertEquals(3, processor.process("1 + 2").getValue());
    }

    @Test
    void exitEndsTheProgram() {
        capture();
        assertNull(new LARFProcessor(new FeatureConfig(), new LARFContext()).process("quit").getValue());
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Program Terminated: Exit interrupt occurred."));
    }

    @Test
    void debugModeTraces() {
        CalcConfig config = new CalcConfig();
        config.setDebugMode(true);
        LARFProcessor processor = new LARFProcessor(config, new LARFContext());
        capture();
        processor.process("x = 5");
        // x = 5 persists from the previous call in the same context, so 5 + 9 = 14.
        assertEquals(14, processor.process("x + 9").getValue());
        String trace = printed.toString(StandardCharsets.UTF_8);
        // The trace lists each token of the statement before it runs, then the assignment it
        // makes.
        assertTrue(trace.contains("Executing: \n - x\n - =\n - 5\n"), trace);
        assertTrue(trace.contains("Setting variable x = 5"), trace);
    }
}
