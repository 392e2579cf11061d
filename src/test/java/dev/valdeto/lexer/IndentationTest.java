/*
 * Checks how indentation styles bound an if body, using a config built per style from a fixed set
 * of comparison, number, arithmetic, assignment and error handlers plus a colon-form IfToken.
 * Programs are run and the variables left in the context are read back, then the
 * IndentationException message for a width that breaks the style is checked, and finally that a
 * runtime error inside a body reports its line.
 */
package dev.valdeto.lexer;

import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.CodeBlockStyle;
import dev.valdeto.example.ScriptConfig;
import dev.valdeto.exception.IndentationException;
import dev.valdeto.processor.LARFProcessor;
import dev.valdeto.tokens.Token;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndentationTest {
    /**
     * x comes from %d; the two body lines sit at four spaces and w = 1 returns to the left edge,
     * outside the body.
     */
    private static final String PROGRAM = "x = %d\nif x > 1:\n    y = 2\n    z = y * 10\nw = 1";

    private static ScriptConfig config(CodeBlockStyle style) {
        ScriptConfig config = new ScriptConfig() {
            @Override
            protected void initTokenHandlers() {
                addTokenHandler(new ScriptComparisonOperator());
                addTokenHandler(new NumberToken());
                addTokenHandler(new CalcArithmeticOperator());
                addTokenHandler(new CalcAssignmentOperator());
                addTokenHandler(new CalcErrorHandler());
                addTokenHandler(new IfToken("if expr : expr"));
            }
        };
        config.setCodeBlockStyle(style);
        return config;
    }

    private static Object value(LARFContext context, String name) {
        Object stored = context.getContextObject(name);
        // The context may hold a token or a plain value; an unset name gives null.
        return stored instanceof Token<?> token ? token.getValue() : stored;
    }

    @Test
    void bodyEndsWhereTheIndentDrops() {
        LARFContext context = new LARFContext();
        LARFProcessor processor = new LARFProcessor(config(CodeBlockStyle.WHITESPACE_IDENTIFY), context);
        // x = 3 runs the body, so z = 2 * 10 = 20, and the program's value is the last line, w =
        // 1.
        assertEquals(1, processor.process(String.format(PROGRAM, 3)).getValue());
        assertEquals(20, value(context, "z"));
        assertEquals(1, value(context, "w"));

        context = new LARFContext();
        // x = 0 skips the body, so z is never set, yet w is still set after the indent drops.
        new LARFProcessor(config(CodeBlockStyle.WHITESPACE_IDENTIFY), context).process(String.format(PROGRAM, 0));
        assertNull(value(context, "z"));
        assertEquals(1, value(context, "w"));

        context = new LARFContext();
        new LARFProcessor(config(CodeBlockStyle.WHITESPACE_FIXED), context)
                .process("x = 3\nif x > 1:\n    if x > 5:\n        z = 5\n    w = 2\nw = w + 1");
        assertNull(value(context, "z"));
        assertEquals(3, value(context, "w"));
    }

    @Test
    void indentThatBreaksTheStyleIsRefused() {
        IndentationException ex = assertThrows(IndentationException.class, () -> new LARFProcessor(config(CodeBlockStyle.WHITESPACE_IDENTIFY))
                .process("x = 3\nif x > 1:\n    y = 2\n   z = 1"));
        assertEquals("Unexpected indent of 3 at main:4 (indents are 4 wide)", ex.getMessage());
        ex = assertThrows(IndentationException.class, () -> new LARFProcessor(config(CodeBlockStyle.WHITESPACE_FIXED))
                .process("if 2 > 1:\n  y = 2"));
        assertEquals("Unexpected indent of 2 at main:2 (indents are 4 wide)", ex.getMessage());
    }

    @Test
    void failureCarriesItsLine() {
        // Division by zero comes back as the result value rather than a thrown exception, and its
        // text names the error and main:4.
        Object result = new LARFProcessor(config(CodeBlockStyle.WHITESPACE_IDENTIFY)).process("x = 3\nif x > 1:\n    y = 2\n    z = y / 0\nw = 1").getValue();
        assertTrue(result.toString().contains("Unhandled ArithmeticError: / by zero"), result.toString());
        assertTrue(result.toString().contains("at main:4"), result.toString());
    }
}
