/*
 * Tests labelled jumps: LabelToken marks a point named by "name:", and GotoToken names a label,
 * sets the JUMP parser flag and returns itself as its result. run builds a ScriptConfig with both
 * handlers registered ahead of the defaults, sets the JUMP_SUPPORT and FORWARD_JUMPING properties
 * from its arguments, runs a program in a fresh context and returns the final value of i. LOOP
 * jumps back to a label and SKIP jumps forward past a line.
 */
package dev.valdeto.parser;

import dev.valdeto.config.DefaultProperty;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.ParserFlag;
import dev.valdeto.enums.PatternType;
import dev.valdeto.example.ScriptConfig;
import dev.valdeto.exception.ParserException;
import dev.valdeto.processor.LARFProcessor;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.jump.JumpPointToken;
import dev.valdeto.tokens.jump.JumpToken;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JumpTest {
    /**
     * The label sits before the increment, so each goto repeats it; the loop stops when i reaches
     * 3.
     */
    private static final String LOOP = "i = 0\ntop:\ni = i + 1\nif ( i < 3 ) { goto top }";
    /**
     * When the forward goto is taken, i = 2 is skipped and i ends as 1 + 10 = 11.
     */
    private static final String SKIP = "i = 1\ngoto end\ni = 2\nend:\ni = i + 10";

    static class LabelToken extends JumpPointToken<String> {
        LabelToken(String label) {
            super("Label", label);
        }

        @Override
        public String getLabel() {
            // The captured name is both the token's value and its label.
            return getValue();
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // Captures the word before the colon as the label.
            return "^(\\w+):";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new LabelToken(capture);
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // A label yields the null token when reached.
            return Collections.singletonList(config.getNullToken());
        }
    }

    static class GotoToken extends JumpToken<String> {
        GotoToken(String label) {
            super("Goto", label);
        }

        @Override
        public String getLabel() {
            return getValue();
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // Captures the target label after goto and whitespace.
            return "^goto\\s+(\\w+)";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new GotoToken(capture);
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // Raising JUMP and returning this token is how the goto hands its label to the parser.
            addParserFlag(ParserFlag.JUMP);
            return Collections.singletonList(this);
        }
    }

    /**
     * Boxed Booleans let a test pass null for a property it leaves unset.
     */
    private static Object run(Boolean jumps, Boolean forward, String program) {
        ScriptConfig config = new ScriptConfig() {
            @Override
            protected void initTokenHandlers() {
                addTokenHandler(new GotoToken("goto"));
                addTokenHandler(new LabelToken("label"));
                super.initTokenHandlers();
            }
        };
        config.setProperty(DefaultProperty.JUMP_SUPPORT, jumps);
        config.setProperty(DefaultProperty.FORWARD_JUMPING, forward);
        LARFContext context = new LARFContext();
        new LARFProcessor(config, context).process(program);
        // i is stored as a token, so its value is unwrapped.
        return ((Token<?>) context.getContextObject("i")).getValue();
    }

    @Test
    void backwardJumpRepeatsTheLines() {
        // With support on, the loop runs until i reaches 3.
        assertEquals(3, run(true, null, LOOP));
        // With support off the goto does not repeat the lines and i stays 1.
        assertEquals(1, run(false, null, LOOP));
    }

    @Test
    void forwardJumpFollowsTheProperty() {
        // With forward jumping passed as null, the forward goto still skips i = 2.
        assertEquals(11, run(true, null, SKIP));
        // Setting forward jumping to false makes the forward goto fail, naming the config
        // "Script".
        ParserException ex = assertThrows(ParserException.class, () -> run(true, false, SKIP));
        assertEquals("Forward jumping is not allowed in Script!", ex.getMessage());
    }
}
