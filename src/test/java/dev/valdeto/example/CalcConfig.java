/*
 * Defines the Calc example language: the constructor sets the null token, initTokenHandlers
 * registers handler prototypes whose regex patterns recognise numbers, arithmetic and assignment
 * operators, plus an error mapping, and initTypeOperations registers the operations that evaluate
 * an operator with its two operands. Each prototype builds a fresh token per match through
 * createToken. AssignmentOperation takes any assignment, and NumberOperation takes an arithmetic
 * operator between two numbers. Through the protected constructor a subclass keeps all of this
 * under its own language name and version.
 */
package dev.valdeto.example;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.operators.ArithmeticOperatorType;
import dev.valdeto.enums.operators.AssignmentOperatorType;
import dev.valdeto.error.StandardError;
import dev.valdeto.operations.TypeOperation;
import dev.valdeto.operations.UnhandledEvent;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.errors.StandardErrorHandler;
import dev.valdeto.tokens.operators.ArithmeticOperator;
import dev.valdeto.tokens.operators.AssignmentOperator;
import dev.valdeto.tokens.operators.OperatorHandler;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Calc, the example language: integer and decimal numbers, + - * / % (with * / % binding tighter
 * than + -), = assignment and variables.
 */
public class CalcConfig extends LARFConfig {

    public CalcConfig() {
        this("Calc", 1.0);
    }

    /**
     * Lets a subclass such as ScriptConfig keep Calc's handlers under another language id and
     * version.
     */
    protected CalcConfig(String languageID, double languageVersion) {
        super(languageID, languageVersion);
        // Statements return this token when they have no value, e.g. an if whose condition is
        // false and that has no else.
        setNullToken(new NullToken());
    }

    @Override
    protected void initTokenHandlers() {
        addTokenHandler(new NumberToken());
        addTokenHandler(new CalcArithmeticOperator());
        addTokenHandler(new CalcAssignmentOperator());
        addTokenHandler(new CalcErrorHandler());
    }

    @Override
    protected void initTypeOperations() {
        addTypeOperation(new AssignmentOperation());
        addTypeOperation(new NumberOperation());
    }

    /**
     * A number: an Integer, or a Double when it has a decimal part.
     */
    public static class NumberToken extends Token<Number> {
        public NumberToken() {
            // The value 0 only marks the prototype registered as a handler; real numbers come from
            // createToken.
            super("Number", 0);
        }

        public NumberToken(Number value) {
            super("Number", value);
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // Digits with an optional fraction, which needs at least one digit, so "3." yields
            // just "3"; a leading minus is not part of the number.
            return "^(\\d+(?:\\.\\d+)?)";
        }

        @Override
        public Token<Number> createToken(String capture) {
            // A dot picks Double, otherwise Integer: "2.5" gives the Double 2.5 and "42" the
            // Integer 42; digits past the int range make Integer.valueOf throw
            // NumberFormatException.
            return new NumberToken(capture.contains(".") ? (Number) Double.valueOf(capture) : (Number) Integer.valueOf(capture));
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            return Collections.singletonList(this);
        }
    }

    /**
     * Stands for a missing value.
     */
    public static class NullToken extends Token<Object> {
        public NullToken() {
            super("Null", null);
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // The word boundary stops "nullable" from matching as null followed by more text.
            return "^null\\b";
        }

        @Override
        public Token<Object> createToken(String capture) {
            return new NullToken();
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            return Collections.singletonList(this);
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    public static class CalcArithmeticOperator extends ArithmeticOperator {
        public CalcArithmeticOperator() {
            // The prototype holds the pattern text as its value; createToken makes one token per
            // match that holds the symbol read, e.g. "*".
            this("^[-+*/%]");
        }

        private CalcArithmeticOperator(String value) {
            super(value);
        }

        @Override
        protected void initOperators() {
            // These mappings give each symbol the type that NumberOperation switches on through
            // getOpType.
            addOperator("+", ArithmeticOperatorType.ADD);
            addOperator("-", ArithmeticOperatorType.SUBTRACT);
            addOperator("*", ArithmeticOperatorType.MULTIPLY);
            addOperator("/", ArithmeticOperatorType.DIVIDE);
            addOperator("%", ArithmeticOperatorType.MODULO);
        }

        @Override
        public String getPattern() {
            return "^[-+*/%]";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new CalcArithmeticOperator(capture);
        }

        @Override
        public String[][] getOperatorOrder() {
            // Each row is one precedence level, tightest first: in "2 + 3 * 4", 3 * 4 is done
            // first, giving 14.
            return new String[][] {{"*", "/", "%"}, {"+", "-"}};
        }
    }

    public static class CalcAssignmentOperator extends AssignmentOperator {
        public CalcAssignmentOperator() {
            this("^=");
        }

        private CalcAssignmentOperator(String value) {
            super(value);
        }

        @Override
        protected void initOperators() {
            addOperator("=", AssignmentOperatorType.ASSIGN);
        }

        @Override
        public String getPattern() {
            // The lookahead refuses an "=" that another "=" follows, so "a == b" is not read as
            // two assignments.
            return "^=(?!=)";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new CalcAssignmentOperator(capture);
        }

        @Override
        public String[][] getOperatorOrder() {
            return new String[][] {{"="}};
        }
    }

    public static class CalcErrorHandler extends StandardErrorHandler {
        public CalcErrorHandler() {
            this("ArithmeticError");
        }

        public CalcErrorHandler(String errorType) {
            super(errorType);
        }

        @Override
        public void initErrorHandlers() {
            // Maps "ArithmeticError", the type this handler is built with by default, to the
            // standard arithmetic error.
            addErrorMapping("ArithmeticError", StandardError.ARITHMETIC);
        }
    }

    /**
     * Stores the right-hand value under the variable on the left.
     */
    public static class AssignmentOperation extends TypeOperation {
        public AssignmentOperation() {
            super("assignment");
        }

        @Override
        public boolean canHandle(Token<?> left, OperatorHandler<?> operator, Token<?> right) {
            // Chosen for any assignment operator whatever the operand types; the step's result is
            // what left.set returns after storing the right-hand token in the context.
            return operator instanceof AssignmentOperator;
        }

        @Override
        protected Token<?> process(LARFConfig config, LARFContext context, Token<?> left, OperatorHandler<?> operator, Token<?> right, UnhandledEvent event) {
            return left.set(context, right);
        }
    }

    /**
     * Arithmetic on Integers, or on Doubles when either side is one.
     */
    public static class NumberOperation extends TypeOperation {
        public NumberOperation() {
            super("number");
        }

        @Override
        public boolean canHandle(Token<?> left, OperatorHandler<?> operator, Token<?> right) {
            // Both sides must hold a Number, otherwise this operation declines.
            return operator instanceof ArithmeticOperator && left.is(Number.class) && right.is(Number.class);
        }

        @Override
        protected Token<?> process(LARFConfig config, LARFContext context, Token<?> left, OperatorHandler<?> operator, Token<?> right, UnhandledEvent event) {
            Number a = left.getValue(Number.class);
            Number b = right.getValue(Number.class);
            ArithmeticOperatorType type = ((ArithmeticOperator) operator).getOpType();
            // Integer arithmetic only when both sides are Integer: 7 / 2 gives 3 and 7 % 3 gives
            // 1, results past the int range wrap around, and dividing by zero throws
            // ArithmeticException.
            if (a instanceof Integer && b instanceof Integer) {
                int x = a.intValue();
                int y = b.intValue();
                return new NumberToken(switch (type) {
                    case ADD -> x + y;
                    case SUBTRACT -> x - y;
                    case MULTIPLY -> x * y;
                    case DIVIDE -> x / y;
                    case MODULO -> x % y;
                    // Operator types without a case here go to the unhandled event, whose token
                    // value is read as an Integer.
                    default -> event.trigger().getValue(Integer.class);
                });
            }
            // A Double on either side turns both into doubles: 7 / 2.0 gives 3.5, and dividing by
            // zero gives Infinity or NaN without throwing.
            double x = a.doubleValue();
            double y = b.doubleValue();
            return new NumberToken(switch (type) {
                case ADD -> x + y;
                case SUBTRACT -> x - y;
                case MULTIPLY -> x * y;
                case DIVIDE -> x / y;
                case MODULO -> x % y;
                // The same fallback as the Integer branch, with the value read as a Double.
                default -> event.trigger().getValue(Double.class);
            });
        }
    }
}
