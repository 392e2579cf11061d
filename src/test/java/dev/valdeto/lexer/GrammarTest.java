/*
 * Exercises the script grammar of ScriptConfig through LARFProcessor by feeding source text to
 * process and checking the value it returns, variables it left behind, or the LexerException
 * message. Within one test the shared processor and context keep variables between run calls, so a
 * later call can read what an earlier one set. Several tests build anonymous ScriptConfig
 * subclasses that register extra handlers, error handlers or internal types, or change the code
 * block style and indent, to check optional and repeated pattern parts, parent restrictions,
 * ignored tokens and indented bodies. Recorder keeps the statement that last ran so its token
 * groups can be read back.
 */
package dev.valdeto.lexer;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.enums.CodeBlockStyle;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.example.ScriptConfig;
import dev.valdeto.exception.LexerException;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.processor.LARFProcessor;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenGroup;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GrammarTest {
    /**
     * Under JUnit's default per-method lifecycle each test gets a fresh context, so variables
     * never leak between tests, only between run calls inside one test.
     */
    private final LARFContext context = new LARFContext();
    private final LARFProcessor processor = new LARFProcessor(new ScriptConfig(), context);

    /**
     * For multi-line source the value is that of the last line, as the nested test shows with m =
     * n + i giving 11.
     */
    private Object run(String source) {
        return processor.process(source).getValue();
    }

    @Test
    void statementsRunFromTheirGroups() {
        // The brackets force the addition first: 5 * 4 = 20.
        assertEquals(20, run("( 2 + 3 ) * 4"));
        run("x = 3");
        // The condition reads the x set by the previous call, so y is set to 2.
        run("if ( x > 1 ) { y = 2 }");
        assertEquals(2, run("y"));
        run("i = 0");
        // The body runs five times, taking i from 0 to 5, after which 5 < 5 fails.
        run("while ( i < 5 ) { i = i + 1 }");
        assertEquals(5, run("i"));
        // With x = 3: 3 > 1 and 3 < 5 are both true, so the whole is true.
        assertEquals(true, run("x > 1 && x < 5 || false"));
        // 3 > 5 is false and x == 0 is false, so the whole is false.
        assertEquals(false, run("x > 5 && x < 9 || x == 0"));
    }

    @Test
    void optionalAndRepeatedParts() {
        run("x = 3");
        // 3 > 5 fails, so the else body sets y to 0.
        run("if ( x > 5 ) { y = 1 } else { y = 0 }");
        assertEquals(0, run("y"));
        run("if ( x > 1 ) { y = 1 } else { y = 0 }");
        assertEquals(1, run("y"));
        // max takes one expression followed by any number of comma-separated ones and yields the
        // largest.
        assertEquals(9, run("max ( 4 , 9 , 2 )"));
        assertEquals(7, run("max ( 7 )"));
        // Arguments are full expressions: 2 * 3 = 6 beats 1.
        assertEquals(6, run("max ( 1 , 2 * 3 )"));
    }

    @Test
    void typesAndModifiersComeFromTheConfig() {
        // CONST_SETS is static and so shared by every ScriptConfig and test; clearing it first
        // lets the equality check below see only this test's entry.
        ScriptConfig.CONST_SETS.clear();
        // A declaration with a type yields the assigned value.
        assertEquals(4, run("int y = 4"));
        assertEquals(8, run("y * 2"));
        // The const modifier records the assignment as "z=5" in CONST_SETS, and z is still
        // readable afterwards.
        run("const int z = 5");
        assertEquals(List.of("z=5"), ScriptConfig.CONST_SETS);
        assertEquals(5, run("z"));
    }

    @Test
    void nestedStatementsAndLines() {
        run("x = 3\nif ( x > 1 ) { if ( x > 2 ) { a = 1 } else { a = 2 } }\nif ( x > 1 ) { if ( x > 7 ) { b = 1 } }");
        assertEquals(1, run("a"));
        // A name that was never assigned yields its own name as its value.
        assertEquals("b", run("b"));
        // The loop doubles n three times, so n = 8 and i = 3, and the program's value is m = 8 + 3
        // = 11.
        Object result = run("n = 1\ni = 0\nwhile ( i < 3 ) {\n  i = i + 1\n  n = n * 2\n}\nm = n + i");
        assertEquals(11, result);
        assertEquals(8, run("n"));
    }

    @Test
    void unfinishedStatementNamesWhatWasExpected() {
        // The message names the missing '}', the statement name If, and where it started as source
        // name and line.
        LexerException ex = assertThrows(LexerException.class, () -> run("if ( x > 1 ) {"));
        assertEquals("Expected '}' to complete If started at main:1, but the input ended", ex.getMessage());
        ex = assertThrows(LexerException.class, () -> run("max ( 1 , 2"));
        // Only the start of the message is pinned down here.
        assertTrue(ex.getMessage().startsWith("Expected ')'"), ex.getMessage());
    }

    /**
     * "stop" may only stand inside a while; "#" starts a comment.
     */
    static class StopToken extends Token<String> {
        StopToken(String value) {
            super("Stop", value);
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // One regex covers both the keyword stop and a '#' comment to the end of the line; the
            // captured text becomes the token's value.
            return "^(stop\\b|#.*)";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new StopToken(capture);
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // The token's result is the config's null token.
            return Collections.singletonList(config.getNullToken());
        }

        @Override
        public boolean isIgnored() {
            // Only the comment form is ignored; a "stop" token stays and is held to the parent
            // restriction.
            return getValue().startsWith("#");
        }

        @Override
        public List<Class<?>> getParentRestrictions() {
            // A Stop token outside a WhileToken is refused with a LexerException naming the token
            // and its location.
            return List.of(ScriptConfig.WhileToken.class);
        }
    }

    @Test
    void tokenHooksAreHonoured() {
        ScriptConfig config = new ScriptConfig() {
            @Override
            protected void initTokenHandlers() {
                // StopToken is registered ahead of the default handlers.
                addTokenHandler(new StopToken("stop"));
                super.initTokenHandlers();
                // The handler receives the source name and the open containers; more than two open
                // containers, as with three nested ifs, is rejected with a message naming the
                // source.
                addLexerErrorHandler((source, containers, result, tokens) -> {
                    if (containers.size() > 2) {
                        throw new LexerException("Nested too deeply in " + source);
                    }
                });
            }
        };
        LARFProcessor script = new LARFProcessor(config, new LARFContext());
        // The comment after '#' is dropped, leaving 1 + 2 = 3.
        assertEquals(3, script.process("1 + 2 # a comment").getValue());
        // stop inside the while body is accepted, and the loop still leaves i at 2.
        assertEquals(2, script.process("i = 0\nwhile ( i < 2 ) { i = i + 1\n stop }\ni").getValue());
        LexerException ex = assertThrows(LexerException.class, () -> script.process("x = 1\nstop"));
        assertEquals("'\"stop\"' at main:2 is only allowed inside WhileToken", ex.getMessage());
        ex = assertThrows(LexerException.class, () -> script.process("if ( 1 > 0 ) { if ( 1 > 0 ) { if ( 1 > 0 ) { 1 } } }"));
        assertEquals("Nested too deeply in main", ex.getMessage());
    }

    /**
     * Keeps the last statement it ran, so a test can read its groups.
     */
    static class Recorder extends ScriptConfig.Statement {
        /**
         * Static, so every Recorder and every processor writes the same slot and each process call
         * overwrites it.
         */
        static Token<?> last;

        Recorder(String name, String pattern) {
            super(name, pattern);
        }

        @Override
        protected ScriptConfig.Statement copy() {
            // The copy stays a Recorder with the same name and pattern, so copied statements still
            // record themselves.
            return new Recorder(getName(), getPattern());
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // Saved before returning so a test can read this statement's groups after process
            // returns.
            last = this;
            return Collections.singletonList(config.getNullToken());
        }
    }

    private static List<Object> values(Token<?> group) {
        // Casts the group to TokenGroup and flattens it into the plain values of its tokens, for
        // example [20] for one repetition.
        return ((TokenGroup) group).getFlatTokens().stream().<Object>map(Token::getValue).toList();
    }

    private static List<List<Object>> repetitions(int group) {
        // A repeated part is one group whose tokens are its repetitions, each a group of its own;
        // this yields one value list per repetition.
        return Recorder.last.getTokenGroups().get(group).getTokens().stream().map(GrammarTest::values).toList();
    }

    private final LARFProcessor recorded = new LARFProcessor(new ScriptConfig() {
        @Override
        protected void initTokenHandlers() {
            super.initTokenHandlers();
            // In Tally the required expr is group 0 and the repeated part group 1; in Total the
            // repeated part comes first, so it is group 0 and the closing expr is group 1.
            addTokenHandler(new Recorder("Tally", "tally ( expr [ , expr ]* )"));
            addTokenHandler(new Recorder("Total", "total ( [ expr , ]* expr )"));
            addTokenHandler(new Recorder("Show", "show ref"));
            // Decl puts the optional modifier in group 0, then type, name and expression in groups
            // 1 to 3.
            addTokenHandler(new Recorder("Decl", "decl [ modifier ]? type val = expr"));
        }

        @Override
        protected void initProperties() {
            super.initProperties();
            // Makes "num" a type that Decl's type part can match.
            addInternalType("num", Integer.class);
        }
    }, new LARFContext());

    @Test
    void eachRepetitionFillsAGroupOfItsOwn() {
        // 1 fills the required expr, and 20, 300 and 4000 each fill one repetition.
        recorded.process("tally ( 1 , 20 , 300 , 4000 )");
        assertEquals(List.of(1), values(Recorder.last.getTokenGroups().get(0)));
        assertEquals(List.of(List.of(20), List.of(300), List.of(4000)), repetitions(1));
        // With two values there is a single repetition, [6].
        recorded.process("tally ( 5 , 6 )");
        assertEquals(List.of(5), values(Recorder.last.getTokenGroups().get(0)));
        assertEquals(List.of(List.of(6)), repetitions(1));

        recorded.process("total ( 1 , 20 , 300 , 4000 )");
        // The repeated part takes every value but the last, which the trailing expr needs.
        assertEquals(List.of(List.of(1), List.of(20), List.of(300)), repetitions(0));
        assertEquals(List.of(4000), values(Recorder.last.getTokenGroups().get(1)));
        recorded.process("total ( 8 )");
        // With one value the repeated part is matched zero times and stays empty, while 8 fills
        // the required expr.
        assertEquals(List.of(), repetitions(0));
        assertEquals(List.of(8), values(Recorder.last.getTokenGroups().get(1)));
    }

    @Test
    void refTakesAnyOneTokenAndARequiredTypeMustFit() {
        for (String source : List.of("x", "5", "+")) {
            recorded.process("show " + source);
            // An identifier, a number and an operator each fill ref; values are compared as
            // strings because the number's value need not be a String.
            assertEquals(source, String.valueOf(values(Recorder.last.getTokenGroups().get(0)).get(0)));
        }

        for (String source : List.of("decl num v = 4", "decl const num v = 4")) {
            recorded.process(source);
            // The modifier's group index is kept whether or not the modifier is present, so type,
            // name and value sit in groups 1 to 3 in both forms.
            assertEquals(List.of("num", "v", 4), List.of(values(Recorder.last.getTokenGroups().get(1)).get(0),
                    values(Recorder.last.getTokenGroups().get(2)).get(0), values(Recorder.last.getTokenGroups().get(3)).get(0)));
        }
        // Recorder.last is now from the const form, so group 0 holds the modifier.
        assertEquals(List.of("const"), values(Recorder.last.getTokenGroups().get(0)));
        // "blah" is not a configured type, so the required type part cannot be filled.
        LexerException ex = assertThrows(LexerException.class, () -> recorded.process("decl blah v = 4"));
        assertTrue(ex.getMessage().startsWith("Expected 'type' to complete Decl started at main:1"), ex.getMessage());
    }

    @Test
    void elseMayStandOnTheNextLine() {
        // The else sits on its own line after the closing brace and still joins the if; x comes
        // from %d.
        String program = "x = %d\nif ( x > 1 ) {\n y = 1\n}\nelse {\n y = 0\n}\ny";
        assertEquals(1, run(String.format(program, 3)));
        assertEquals(0, run(String.format(program, 0)));
        // A following line that is not else is its own statement, so y = 5 runs after the skipped
        // if.
        assertEquals(5, run("x = 0\nif ( x > 1 ) {\n y = 1\n}\ny = 5\ny"));
    }

    @Test
    void ignoredTokensLeaveIndentedBodiesAlone() {
        ScriptConfig config = new ScriptConfig() {
            @Override
            protected void initTokenHandlers() {
                addTokenHandler(new StopToken("stop"));
                super.initTokenHandlers();
                // Adds a colon form of if whose body is an indented block.
                addTokenHandler(new IfToken("when expr : expr"));
            }
        };
        config.setCodeBlockStyle(CodeBlockStyle.WHITESPACE_FIXED);
        LARFContext context = new LARFContext();
        Object result = new LARFProcessor(config, context)
                .process("x = 0\nz = 1\nwhen x > 1:\n    y = 1\n# a note\n  # another\n    z = 2\nz").getValue();
        assertEquals(1, result);
    }

    /**
     * An if whose variables are tracked as the parser enters and leaves it.
     */
    static class ScopedIf extends ScriptConfig.IfToken {
        ScopedIf() {
            super("when ( expr ) { expr } [ otherwise { expr } ]?");
        }

        @Override
        protected ScriptConfig.Statement copy() {
            return new ScopedIf();
        }

        @Override
        public boolean isExpression() {
            return false;
        }
    }

    @Test
    void variableSetTwoStatementsDeepOutlivesThem() {
        LARFProcessor scoped = new LARFProcessor(new ScriptConfig() {
            @Override
            protected void initTokenHandlers() {
                super.initTokenHandlers();
                addTokenHandler(new ScopedIf());
            }
        }, new LARFContext());
        // a is set inside one when and is still readable after it.
        assertEquals(2, scoped.process("x = 2\nwhen ( x > 1 ) { a = 2 }\na").getValue());
        // 2 > 2 fails, so otherwise sets b = 2 two statements deep, and b is still readable after
        // both.
        assertEquals(2, scoped.process("x = 2\nwhen ( x > 1 ) { when ( x > 2 ) { b = 1 } otherwise { b = 2 } }\nb").getValue());
    }

    /**
     * A language whose statements hold a trailing expression or a body before an optional part.
     */
    private static LARFProcessor withOtherwise(CodeBlockStyle style, String... patterns) {
        ScriptConfig config = new ScriptConfig() {
            @Override
            protected void initTokenHandlers() {
                super.initTokenHandlers();
                for (String pattern : patterns) {
                    // Each pattern becomes an IfToken added after the default handlers.
                    addTokenHandler(new IfToken(pattern));
                }
            }
        };
        config.setCodeBlockStyle(style);
        // Indents are 2 wide, matching the two-space bodies in the indented test.
        config.setIndent(2);
        return new LARFProcessor(config, new LARFContext());
    }

    private final LARFProcessor delimited = withOtherwise(CodeBlockStyle.DELIMITER,
            "pick expr : expr [ otherwise : expr ]?", "when ( expr ) { expr } [ otherwise { expr } ]?");

    @Test
    void indentEndsAnExpressionThatOnlyAnOptionalPartFollows() {
        LARFProcessor indented = withOtherwise(CodeBlockStyle.WHITESPACE_FIXED, "when expr : expr [ otherwise : expr ]?");
        // x = 0 sends control to otherwise, so z = 7 and the value is 8.
        assertEquals(8, indented.process("x = 0\nz = 0\nwhen x > 1:\n  z = 5\notherwise:\n  z = ( 3 + 4 )\nz + 1").getValue());
        // No otherwise follows; the dropped indent ends the body, z = 5 and the value is 6.
        assertEquals(6, indented.process("x = 3\nz = 0\nwhen x > 1:\n  z = 5\nz + 1").getValue());
        // 2 < 1 fails, so the otherwise body's value 7 is the program's value.
        assertEquals(7, indented.process("when 2 < 1:\n  5\notherwise:\n  7").getValue());
        // x = 3: the inner condition 3 > 5 fails so z = 2, then z * 10 = 20 still runs in the
        // outer body, giving 21.
        assertEquals(21, indented.process("x = 3\nz = 0\nwhen x > 1:\n  when x > 5:\n    z = 1\n  otherwise:\n    z = 2\n" +
                "  z = z * 10\nz + 1").getValue());
    }

    @Test
    void lineEndsAnExpressionThatOnlyAnOptionalPartFollows() {
        // The condition fails, so otherwise yields 7.
        assertEquals(7, delimited.process("pick 2 < 1 : 5 otherwise : 7").getValue());
        // The line end closes pick's body with no otherwise; x becomes 9 and the value is 10.
        assertEquals(10, delimited.process("x = 1\npick x > 0 : x = 9\nx + 1").getValue());
    }

    @Test
    void lastLineOfABodyIsItsValue() {
        // 2 < 1 fails; the otherwise body's last line, 2 * 50 = 100, is its value.
        assertEquals(100, delimited.process("when ( 2 < 1 ) { 4 } otherwise {\n y = 2\n y * 50\n}").getValue());
    }
}
