/*
 * Tests prefix and postfix notation on CalcConfig and operators with one operand. SignOperator
 * adds "-" as a two-sided or right-only operator and "!" as a left-only one, and SignOperation
 * computes both; SignConfig registers each ahead of CalcConfig's defaults. run builds a fresh
 * processor per expression and returns its value.
 */
package dev.valdeto.parser;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.ExpressionNotationType;
import dev.valdeto.enums.Operands;
import dev.valdeto.enums.operators.ArithmeticOperatorType;
import dev.valdeto.example.CalcConfig;
import dev.valdeto.example.ScriptConfig;
import dev.valdeto.operations.TypeOperation;
import dev.valdeto.operations.UnhandledEvent;
import dev.valdeto.processor.LARFProcessor;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.operators.ArithmeticOperator;
import dev.valdeto.tokens.operators.OperatorHandler;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NotationTest {

    /**
     * "-" on both sides or the right-hand side only, "!" (factorial) on the left-hand side only.
     */
    static class SignOperator extends ArithmeticOperator {
        SignOperator() {
            this("^[-!]");
        }

        private SignOperator(String value) {
            super(value);
        }

        @Override
        protected void initOperators() {
            // "-" may take operands on both sides or only on its right; "!" takes only a left
            // operand.
            addOperator("-", ArithmeticOperatorType.SUBTRACT, List.of(Operands.BOTH, Operands.RIGHT_HAND_SIDE));
            addOperator("!", ArithmeticOperatorType.MULTIPLY, List.of(Operands.LEFT_HAND_SIDE));
        }

        @Override
        public String getPattern() {
            return "^[-!]";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new SignOperator(capture);
        }

        @Override
        public String[][] getOperatorOrder() {
            return new String[][] {{"-"}};
        }

        @Override
        public int getHandlerOrder() {
            return 2;
        }
    }

    static class SignOperation extends TypeOperation {
        SignOperation() {
            super("sign");
        }

        @Override
        public boolean canHandle(Token<?> left, OperatorHandler<?> operator, Token<?> right) {
            // Claims every operation whose operator is a SignOperator, whatever the operands.
            return operator instanceof SignOperator;
        }

        @Override
        protected Token<?> process(LARFConfig config, LARFContext context, Token<?> left, OperatorHandler<?> operator, Token<?> right, UnhandledEvent event) {
            if (operator.getValue().equals("!")) {
                int result = 1;
                // Multiplies 2 up to n, so 3 gives 6; for 0 or 1 the loop does not run and the
                // result is 1.
                for (int i = 2; i <= left.getValue(Integer.class); i++) {
                    result *= i;
                }
                return new CalcConfig.NumberToken(result);
            }
            // With no left operand "-" negates: "- 4" is 0 - 4.
            int first = left.getValue() == null ? 0 : left.getValue(Integer.class);
            return new CalcConfig.NumberToken(first - right.getValue(Integer.class));
        }
    }

    static class SignConfig extends CalcConfig {
        @Override
        protected void initTokenHandlers() {
            // SignOperator is registered ahead of CalcConfig's handlers.
            addTokenHandler(new SignOperator());
            super.initTokenHandlers();
        }

        @Override
        protected void initTypeOperations() {
            // SignOperation is registered ahead of CalcConfig's type operations.
            addTypeOperation(new SignOperation());
            super.initTypeOperations();
        }
    }

    private Object run(LARFConfig config, String expression) {
        return new LARFProcessor(config).process(expression).getValue();
    }

    @Test
    void prefixAndPostfix() {
        CalcConfig prefix = new CalcConfig();
        prefix.setNotationType(ExpressionNotationType.PREFIX);
        // Prefix: 3 * 4 = 12, then 2 + 12 = 14.
        assertEquals(14, run(prefix, "+ 2 * 3 4"));

        CalcConfig postfix = new CalcConfig();
        postfix.setNotationType(ExpressionNotationType.POSTFIX);
        // Postfix: 3 4 * gives 12, then 2 12 + gives 14.
        assertEquals(14, run(postfix, "2 3 4 * +"));

        SignConfig bracketed = new SignConfig() {
            @Override
            protected void initTokenHandlers() {
                addTokenHandler(new ScriptConfig.BracketToken());
                super.initTokenHandlers();
            }
        };
        bracketed.setNotationType(ExpressionNotationType.POSTFIX);
        // The brackets hold 3 ! = 6, then 6 2 * gives 12.
        assertEquals(12, run(bracketed, "( 3 ! ) 2 *"));
    }

    @Test
    void oneSidedOperators() {
        // Unary minus gives -4, then -4 + 10 = 6.
        assertEquals(6, run(new SignConfig(), "- 4 + 10"));
        // 3 ! = 6, then 6 + 1 = 7.
        assertEquals(7, run(new SignConfig(), "3 ! + 1"));
        // Here "-" takes two operands: 8 - 3 = 5.
        assertEquals(5, run(new SignConfig(), "2 * 4 - 3"));
    }
}
