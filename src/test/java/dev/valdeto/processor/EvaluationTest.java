/*
 * Checks CalcConfig arithmetic through LARFProcessor: operator precedence, a double result when an
 * operand is a double, and the error for a trailing operator.
 */
package dev.valdeto.processor;

import dev.valdeto.example.CalcConfig;
import dev.valdeto.exception.ParserException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EvaluationTest {
    private final LARFProcessor processor = new LARFProcessor(new CalcConfig());

    @Test
    void evaluatesByOperatorOrder() {
        assertEquals(14, processor.process("2 + 3 * 4").getValue());
        assertEquals(2.5, processor.process("10 / 4.0").getValue());
        assertEquals(1, processor.process("7 % 3 - 0").getValue());
    }

    @Test
    void hangingOperatorIsRefused() {
        ParserException ex = assertThrows(ParserException.class, () -> processor.process("2 + 3 +"));
        // 2 + 3 is folded to 5 before the trailing + is found, so the message shows that partial
        // result.
        assertEquals("Error calculating op with hanging operator: 5 +", ex.getMessage());
    }
}
