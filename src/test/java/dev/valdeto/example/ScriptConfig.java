/*
 * Extends Calc into a small scripting language: booleans, comparison and logic operators, a number
 * comparison operation, a logic handler, the "int" type name and a const modifier are registered
 * beside Calc's handlers, which the super calls add in between. Statements are grammar-pattern
 * tokens whose token groups are filled from the source; each statement's process runs those groups
 * through the parser, in the enclosing context. The const modifier appends to a static list shared
 * by every ScriptConfig.
 */
package dev.valdeto.example;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.VariableType;
import dev.valdeto.enums.operators.ComparisonOperatorType;
import dev.valdeto.enums.operators.LogicalOperatorType;
import dev.valdeto.operations.DefaultLogicOpHandler;
import dev.valdeto.operations.TypeOperation;
import dev.valdeto.operations.UnhandledEvent;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenGroup;
import dev.valdeto.tokens.TokenModifier;
import dev.valdeto.tokens.operators.ComparisonOperator;
import dev.valdeto.tokens.operators.LogicOperator;
import dev.valdeto.tokens.operators.OperatorHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Calc with booleans, comparisons, && and ||, and statements written as grammar patterns:
 * brackets, if/else, while, max and typed declarations.
 */
public class ScriptConfig extends CalcConfig {
    /**
     * Every set the const modifier saw, as "name=value".
     */
    public static final List<String> CONST_SETS = new ArrayList<>();

    public ScriptConfig() {
        super("Script", 1.0);
    }

    protected ScriptConfig(String languageID, double languageVersion) {
        super(languageID, languageVersion);
    }

    @Override
    protected void initTokenHandlers() {
        // Prototype only; false is a placeholder until createToken reads a match.
        addTokenHandler(new BooleanToken(false));
        addTokenHandler(new ScriptComparisonOperator());
        addTokenHandler(new ScriptLogicOperator());
        // Calc's handlers go in here, after the boolean, comparison and logic handlers and before
        // the statements.
        super.initTokenHandlers();
        addTokenHandler(new IfToken());
        addTokenHandler(new WhileToken());
        addTokenHandler(new MaxToken());
        addTokenHandler(new DeclareToken());
        addTokenHandler(new BracketToken());
    }

    @Override
    protected void initTypeOperations() {
        // Keeps Calc's assignment and number operations and adds comparison after them.
        super.initTypeOperations();
        addTypeOperation(new ComparisonOperation());
    }

    @Override
    protected void initProperties() {
        addLogicOperation(new DefaultLogicOpHandler());
        // Lets declarations write "int"; DeclareToken turns it into the class name
        // java.lang.Integer.
        addInternalType("int", Integer.class);
        // DeclareToken looks modifiers up by the text written before the type, e.g. "const".
        addModifier(new ConstModifier());
    }

    public static class BooleanToken extends Token<Boolean> {
        public BooleanToken(Boolean value) {
            super("Boolean", value);
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // The word boundary keeps "trueish" from lexing as true.
            return "^(true|false)\\b";
        }

        @Override
        public Token<Boolean> createToken(String capture) {
            return new BooleanToken(Boolean.valueOf(capture));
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

    public static class ScriptComparisonOperator extends ComparisonOperator {
        public ScriptComparisonOperator() {
            // The two-character symbols come first in the alternation, so in "a >= b" the regex
            // takes ">=" rather than ">" and then "=".
            this("^(>=|<=|==|!=|>|<)");
        }

        private ScriptComparisonOperator(String value) {
            super(value);
        }

        @Override
        protected void initOperators() {
            addOperator(">", ComparisonOperatorType.GREATER_THAN);
            addOperator("<", ComparisonOperatorType.LESS_THAN);
            addOperator(">=", ComparisonOperatorType.GREATER_EQUAL_TO);
            addOperator("<=", ComparisonOperatorType.LESS_EQUAL_TO);
            addOperator("==", ComparisonOperatorType.EQUAL);
            addOperator("!=", ComparisonOperatorType.NOT_EQUAL);
        }

        @Override
        public String getPattern() {
            return "^(>=|<=|==|!=|>|<)";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new ScriptComparisonOperator(capture);
        }

        @Override
        public String[][] getOperatorOrder() {
            return new String[][] {{">", "<", ">=", "<=", "==", "!="}};
        }
    }

    public static class ScriptLogicOperator extends LogicOperator {
        public ScriptLogicOperator() {
            this("^(&&|\\|\\|)");
        }

        private ScriptLogicOperator(String value) {
            super(value);
        }

        @Override
        protected void initOperators() {
            addOperator("&&", LogicalOperatorType.AND);
            addOperator("||", LogicalOperatorType.OR);
        }

        @Override
        public String getPattern() {
            // Only the doubled forms; a single "&" or "|" matches nothing here.
            return "^(&&|\\|\\|)";
        }

        @Override
        public Token<String> createToken(String capture) {
            return new ScriptLogicOperator(capture);
        }
    }

    public static class ComparisonOperation extends TypeOperation {
        public ComparisonOperation() {
            super("comparison");
        }

        @Override
        public boolean canHandle(Token<?> left, OperatorHandler<?> operator, Token<?> right) {
            // Numbers only; this operation declines a comparison of booleans.
            return operator instanceof ComparisonOperator && left.is(Number.class) && right.is(Number.class);
        }

        @Override
        protected Token<?> process(LARFConfig config, LARFContext context, Token<?> left, OperatorHandler<?> operator, Token<?> right, UnhandledEvent event) {
            // Comparing as doubles makes Integer 2 equal to Double 2.0; Double.compare also puts
            // -0.0 below 0.0, so 0.0 == -0.0 gives false.
            int compared = Double.compare(left.getValue(Number.class).doubleValue(), right.getValue(Number.class).doubleValue());
            // A switch expression without default, so it has to list every comparison type, as it
            // does.
            return new BooleanToken(switch (((ComparisonOperator) operator).getOpType()) {
                case GREATER_THAN -> compared > 0;
                case LESS_THAN -> compared < 0;
                case GREATER_EQUAL_TO -> compared >= 0;
                case LESS_EQUAL_TO -> compared <= 0;
                case EQUAL -> compared == 0;
                case NOT_EQUAL -> compared != 0;
            });
        }
    }

    /**
     * Sees every set of a variable declared const.
     */
    public static class ConstModifier implements TokenModifier {
        @Override
        public String getModifierName() {
            return "const";
        }

        /**
         * Reads of a const variable are not tracked.
         */
        @Override
        public void get(LARFContext context, String path, String errorKey, String token) {
        }

        @Override
        public void set(LARFContext context, String path, String key, String previousToken, Object oldValue, Object newValue) {
            // Records the key and new value, e.g. "y=4"; the list is static and nothing here
            // clears it, so entries accumulate across configs and runs.
            CONST_SETS.add(key + "=" + newValue);
        }
    }

    /**
     * A statement written as a grammar pattern; its variables live in the enclosing scope.
     */
    public abstract static class Statement extends Token<Object> {
        private final String pattern;

        /**
         * Each subclass passes its grammar pattern, and matching it fills the token groups that
         * process reads by index.
         */
        protected Statement(String name, String pattern) {
            super(name, null);
            this.pattern = pattern;
        }

        /**
         * Must return a new, unfilled instance of the same statement with the same pattern.
         */
        protected abstract Statement copy();

        @Override
        public PatternType getPatternType() {
            return PatternType.GRAMMAR;
        }

        @Override
        public String getPattern() {
            return pattern;
        }

        @Override
        public Token<Object> createToken(String capture) {
            // The captured text is ignored; each match gets a fresh copy through
            // cloneDefaultProperties, so groups filled for one match stay apart from another's.
            return cloneDefaultProperties(copy());
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }

        @Override
        public boolean useParentContext() {
            return true;
        }

        /**
         * Evaluates one captured group as an expression in the given context, so assignments
         * inside it change that context.
         */
        protected Token<?> run(LARFParser parser, LARFContext context, TokenGroup group) {
            return parser.processExpression(group.getTokens(), context);
        }

        protected boolean isTrue(LARFParser parser, LARFContext context, TokenGroup group) {
            // Only a Boolean TRUE result counts; false, a number such as 1, or a null value all
            // make the condition false.
            return Boolean.TRUE.equals(run(parser, context, group).getValue());
        }
    }

    public static class BracketToken extends Statement {
        public BracketToken() {
            super("Bracket", "( expr )");
        }

        @Override
        protected Statement copy() {
            return new BracketToken();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            return Collections.singletonList(run(parser, context, getTokenGroups().get(0)));
        }
    }

    public static class IfToken extends Statement {
        public IfToken() {
            // Groups: 0 is the condition, 1 the then body, and 2 the else body, present only when
            // the source has an else.
            this("if ( expr ) { expr } [ else { expr } ]?");
        }

        public IfToken(String pattern) {
            super("If", pattern);
        }

        @Override
        protected Statement copy() {
            // Passes the pattern along, so an IfToken built with another pattern copies with it.
            return new IfToken(getPattern());
        }

        @Override
        public boolean isExpression() {
            return true;
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            if (isTrue(parser, context, getTokenGroups().get(0))) {
                return Collections.singletonList(run(parser, context, getTokenGroups().get(1)));
            }
            // A false condition with no else gives the config's null token; e.g. "if (1 > 2) { 5
            // }" yields null.
            return Collections.singletonList(getTokenGroups().size() > 2 ? run(parser, context, getTokenGroups().get(2)) : config.getNullToken());
        }
    }

    public static class WhileToken extends Statement {
        public WhileToken() {
            super("While", "while ( expr ) { expr }");
        }

        @Override
        protected Statement copy() {
            return new WhileToken();
        }

        @Override
        public boolean isExpression() {
            return true;
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // The null token if the body never runs, otherwise the value of its last pass.
            Token<?> result = config.getNullToken();
            // The condition is evaluated again before each pass, and the loop stops only when it
            // is not TRUE; e.g. after x = 0, while (x < 3) { x = x + 1 } gives 3.
            while (isTrue(parser, context, getTokenGroups().get(0))) {
                result = run(parser, context, getTokenGroups().get(1));
            }
            return Collections.singletonList(result);
        }
    }

    /**
     * The greatest of a comma-separated list.
     */
    public static class MaxToken extends Statement {
        public MaxToken() {
            // Group 0 is the repeating "expr ," part, each entry one captured group; group 1 is
            // the final expression.
            super("Max", "max ( [ expr , ]* expr )");
        }

        @Override
        protected Statement copy() {
            return new MaxToken();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // Starts from the last argument and checks the earlier ones: max(1, 5, 3) starts at 3,
            // skips 1 and takes 5.
            Token<?> max = run(parser, context, getTokenGroups().get(1));
            for (Token<?> item : getTokenGroups().get(0).getTokens()) {
                Token<?> value = run(parser, context, (TokenGroup) item);
                // Compared as doubles, but the winning token is returned unchanged, so an Integer
                // stays an Integer; a tie keeps the current value, since only a strictly greater
                // one replaces it.
                if (value.getValue(Number.class).doubleValue() > max.getValue(Number.class).doubleValue()) {
                    max = value;
                }
            }
            return Collections.singletonList(max);
        }
    }

    /**
     * A typed declaration, e.g. "const int y = 4".
     */
    public static class DeclareToken extends Statement {
        public DeclareToken() {
            // Groups: 0 the modifiers, 1 the type, 2 the variable name, 3 the value expression;
            // "const int y = 4" gives const, int, y and 4.
            super("Declare", "[ modifier ]? type val = expr");
        }

        @Override
        protected Statement copy() {
            return new DeclareToken();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // Each modifier token's text is looked up among the modifiers the config registered,
            // e.g. "const".
            List<TokenModifier> modifiers = getTokenGroups().get(0).getFlatTokens().stream()
                    .map(t -> config.getModifiers().get(t.getValue().toString())).collect(Collectors.toList());
            String type = getTokenGroups().get(1).getTokens().get(0).getValue().toString();
            String name = getTokenGroups().get(2).getTokens().get(0).getValue().toString();
            Token<?> value = run(parser, context, getTokenGroups().get(3));
            // The type is passed as the class name of the registered type, java.lang.Integer for
            // "int"; the declaration evaluates to the value assigned.
            context.set(name, value, VariableType.DEFAULT, config.getInternalTypes().get(type).getName(), modifiers, true);
            return Collections.singletonList(value);
        }
    }
}
