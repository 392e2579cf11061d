/*
 * Exercises how LARFProcessor shares state through LARFContext: variables and the previous result
 * persist across calls, a context is notified once per run it is handed, and a statement that does
 * not use its parent context scopes its parameter to itself. Objects passed after the program are
 * read by index, and lexing can be split from evaluation.
 */
package dev.valdeto.processor;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.VariableType;
import dev.valdeto.event.NotificationType;
import dev.valdeto.example.CalcConfig;
import dev.valdeto.example.ScriptConfig;
import dev.valdeto.model.LexerResult;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ContextTest {

    /**
     * $n reads the n-th object handed to the processor.
     */
    static class ArgumentToken extends Token<Integer> {
        ArgumentToken(Integer index) {
            super("Argument", index);
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // Group 1 captures the digits after the dollar sign, so "$12" gives createToken the
            // capture "12" and index 12.
            return "^\\$(\\d+)";
        }

        @Override
        public Token<Integer> createToken(String capture) {
            return new ArgumentToken(Integer.valueOf(capture));
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // The index selects among the objects passed after the program text, e.g. process("$0
            // - $1", 10, 4) reads 10 and 4; the object must be a Number or the cast fails.
            return Collections.singletonList(new CalcConfig.NumberToken((Number) context.getContextObject(getValue().intValue())));
        }
    }

    static class ArgumentConfig extends CalcConfig {
        @Override
        protected void initTokenHandlers() {
            addTokenHandler(new ArgumentToken(0));
            super.initTokenHandlers();
        }
    }

    /**
     * "with NAME = expr { expr }" runs its body with NAME as a parameter, and notes what the context
     * holds for NAME.
     */
    static class WithToken extends ScriptConfig.Statement {
        /**
         * Static and shared by every instance, so a test clears it before running a statement that
         * records into it.
         */
        static final List<Object> HELD = new ArrayList<>();

        WithToken() {
            // The pattern yields three token groups in order: the parameter name, its value
            // expression and the body, which process reads at indexes 0, 1 and 2.
            super("With", "with val = expr { expr }");
        }

        @Override
        protected ScriptConfig.Statement copy() {
            return new WithToken();
        }

        @Override
        public boolean useParentContext() {
            // Returning false keeps the statement out of its parent's context; the tests expect
            // the PARAMETER it sets to be gone once the statement ends.
            return false;
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            String name = getTokenGroups().get(0).getTokens().get(0).getValue().toString();
            // The value expression runs before the name is bound, so it reads the outer variables,
            // e.g. i + 5 with i at 0 gives 5.
            context.set(name, run(parser, context, getTokenGroups().get(1)), VariableType.PARAMETER);
            HELD.add(context.getContextObject(name));
            return Collections.singletonList(run(parser, context, getTokenGroups().get(2)));
        }
    }

    @Test
    void variablesLiveInTheContext() {
        LARFProcessor processor = new LARFProcessor(new CalcConfig(), new LARFContext());
        processor.process("x = 5");
        assertEquals(10, processor.process("x * 2").getValue());
        processor.process("6 * 7");
        // last holds the previous result, so after 6 * 7 it reads 42 and the sum is 43.
        assertEquals(43, processor.process("last + 1").getValue());
        // The lines of a list run in order against one context, so the x set by the first is read
        // by the second: 2 * 21 = 42.
        assertEquals(42, new LARFProcessor(new CalcConfig()).process(List.of("x = 2", "x * 21")).getValue());

        LARFContext context = new LARFContext();
        new LARFProcessor(new CalcConfig()).process("y = 3", context);
        // A context handed in explicitly carries y across two separate processors.
        assertEquals(9, new LARFProcessor(new CalcConfig()).process("y * 3", context).getValue());
    }

    @Test
    void aContextHearsOnlyItsOwnRunsOnce() {
        int[] heard = {0};
        LARFContext counting = new LARFContext() {
            @Override
            public void notify(String uid, Token<?> token, int depth, NotificationType type) {
                heard[0]++;
                super.notify(uid, token, depth, type);
            }
        };
        LARFProcessor processor = new LARFProcessor(new ScriptConfig());
        String program = "i = 0\nwhile ( i < 2 ) { i = i + 1 }\nmax ( i , 1 )";
        assertEquals(2, processor.process(program, counting).getValue());
        assertEquals(1, heard[0]);
        processor.process(program, counting);
        processor.process(program);
        processor.process(program, 1, 2);
        // Only the second run with the counting context adds to the count; runs with the
        // processor's own context or with extra objects do not.
        assertEquals(2, heard[0]);
    }

    private static LARFProcessor withStatement() {
        return new LARFProcessor(new ScriptConfig() {
            @Override
            protected void initTokenHandlers() {
                super.initTokenHandlers();
                addTokenHandler(new WithToken());
            }
        });
    }

    @Test
    void aStatementRunAgainHoldsItsParameterAsOnItsFirstRun() {
        WithToken.HELD.clear();
        withStatement().process("i = 0\nwhile ( i < 3 ) { with n = i + 5 { n }\n i = i + 1 }");
        // i runs 0, 1 and 2, so n is bound to 5, 6 and 7 on the three passes.
        assertEquals("[5, 6, 7]", WithToken.HELD.toString());
    }

    @Test
    void aParameterEndsWithItsStatementInEveryKindOfRun() {
        LARFProcessor processor = withStatement();
        assertNull(processor.process("with n = 3 { n }\nn").getValue());
        assertNull(processor.process(List.of("with n = 3 { n }", "n")).getValue());
        // The trailing n is expected to be null whether the program runs as one string, as a list
        // of lines or through a lexer result.
        assertNull(processor.processFromLexerResult(processor.processToLexerResult("with n = 3 { n }\nn")).getValue());
    }

    @Test
    void objectsAreReadInTheOrderGiven() {
        LARFProcessor processor = new LARFProcessor(new ArgumentConfig());
        assertEquals(6, processor.process("$0 - $1", 10, 4).getValue());
        assertEquals(10, processor.process("$0 + $1", 5, 5).getValue());
    }

    @Test
    void lexerLevelCalls() {
        CalcConfig config = new CalcConfig();
        LexerResult<Token<?>> lexed = new LARFProcessor(config).processToLexerResult("2 + 3");
        assertEquals("[2, +, 3]", lexed.getResult().toString());
        assertEquals("Calc", lexed.getLanguageId());
        assertEquals(1.0, lexed.getLanguageVersion());
        // A lexer result keeps the language id and version beside the tokens and can be evaluated
        // later by another processor.
        assertEquals(5, new LARFProcessor(config).processFromLexerResult(lexed).getValue());
        assertEquals(5, new LARFProcessor(config, new LARFContext()).processToToken("2 + 3").getValue());
        assertEquals(5, new LARFProcessor(config).processToToken("2 + 3").getValue());
    }
}
