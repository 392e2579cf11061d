package dev.valdeto.config;

import dev.valdeto.enums.CodeBlockStyle;
import dev.valdeto.enums.ExpressionNotationType;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.operators.AssignmentOperatorType;
import dev.valdeto.error.mapping.JVMErrorMapper;
import dev.valdeto.handler.LexerErrorHandler;
import dev.valdeto.lexer.FallbackMatch;
import dev.valdeto.lexer.Lexer;
import dev.valdeto.operations.LogicOperation;
import dev.valdeto.operations.TypeOperation;
import dev.valdeto.parser.formatter.Formatter;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenModifier;
import dev.valdeto.tokens.errors.ErrorHandler;
import dev.valdeto.tokens.errors.ErrorInstance;
import dev.valdeto.tokens.operators.LogicOperator;
import dev.valdeto.tokens.operators.OperatorHandler;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The definition of a language. A language author extends this class and registers the parts of
 * the language in the init methods, which run from the constructor:
 *
 * <code>
 *     protected void initTokenHandlers() {
 *         addTokenHandler(new NumberToken());
 *         addTokenHandler(new CalcArithmeticOperator());
 *     }
 * </code>
 *
 * Token handlers are matched against the source in the order they were added. Operator handlers
 * and error handlers are token handlers too, and are found again through
 * {@link #getOperatorHandlers()} and {@link #getErrorHandlers()}.
 */
@Getter
public abstract class LARFConfig {
    private final String languageID;
    private final double languageVersion;

    /**
     * Prints the parser's and the context's trace lines while running.
     */
    @Setter
    private boolean debugMode;
    @Setter
    private String authorName = "None set";
    @Setter
    private List<String> authorContact = new ArrayList<>();
    @Setter
    private ExpressionNotationType notationType = ExpressionNotationType.INFIX;
    @Setter
    private CodeBlockStyle codeBlockStyle = CodeBlockStyle.DELIMITER;
    /**
     * The number of spaces one indent level takes with {@link CodeBlockStyle#WHITESPACE_FIXED}.
     */
    @Setter
    private int indent = 4;
    /**
     * The token that stands for a missing value, e.g. the absent side of a one-sided operator.
     */
    @Setter
    private Token<?> nullToken;
    @Setter
    private TypeOperation defaultTypeOperation;
    @Getter(AccessLevel.NONE)
    private JVMErrorMapper jvmErrorMapper = new JVMErrorMapper();
    /**
     * Decides whether a grammar literal that no statement takes is lexed again as a plain token.
     */
    @Setter
    private FallbackMatch fallbackMatch;

    private final List<Token<?>> tokenHandlers = new ArrayList<>();
    private final List<TypeOperation> typeOperations = new ArrayList<>();
    private final List<LogicOperation> logicOperations = new ArrayList<>();
    private final List<Formatter<?>> parserFormatters = new ArrayList<>();
    private final List<LexerErrorHandler> lexerErrorHandlers = new ArrayList<>();
    private final List<Class<?>> assignmentTypes = new ArrayList<>(List.of(AssignmentOperatorType.class));
    private final Map<String, Class<?>> internalTypes = new HashMap<>();
    private final Map<String, TokenModifier> modifiers = new HashMap<>();
    @Getter(AccessLevel.NONE)
    private final Map<DefaultProperty, Object> properties = new EnumMap<>(DefaultProperty.class);

    protected LARFConfig(String languageID, double languageVersion) {
        this.languageID = languageID;
        this.languageVersion = languageVersion;
        initTokenHandlers();
        initTypeOperations();
        initProperties();
    }

    /**
     * Registers the language's tokens, operators and error handlers through
     * {@link #addTokenHandler(Token)}.
     */
    protected abstract void initTokenHandlers();

    /**
     * Registers the language's type operations through {@link #addTypeOperation(TypeOperation)}.
     */
    protected abstract void initTypeOperations();

    /**
     * Sets the language's properties, logic operations, formatters, internal types and modifiers.
     * Nothing is set by default.
     */
    protected void initProperties() {
    }

    protected void addTokenHandler(Token<?> handler) {
        tokenHandlers.add(handler);
    }

    protected void addTypeOperation(TypeOperation operation) {
        typeOperations.add(operation);
    }

    protected void addLogicOperation(LogicOperation operation) {
        logicOperations.add(operation);
    }

    protected void addFormatter(Formatter<?> formatter) {
        parserFormatters.add(formatter);
    }

    protected void addLexerErrorHandler(LexerErrorHandler handler) {
        lexerErrorHandlers.add(handler);
    }

    protected void addInternalType(String name, Class<?> type) {
        internalTypes.put(name, type);
    }

    protected void addModifier(TokenModifier modifier) {
        modifiers.put(modifier.getModifierName(), modifier);
    }

    public void setProperty(DefaultProperty property, Object value) {
        properties.put(property, value);
    }

    /**
     * Gets a property's value, or its default when the language set none.
     *
     * @param property The property to read
     * @param clazz    The class of the value
     * @return The value, which may be null for a property without default
     */
    public <T> T getProperty(DefaultProperty property, Class<T> clazz) {
        return clazz.cast(properties.getOrDefault(property, property.getDefaultValue()));
    }

    public JVMErrorMapper getJVMErrorMapper() {
        return jvmErrorMapper;
    }

    public List<OperatorHandler<?>> getOperatorHandlers() {
        return tokenHandlers.stream()
                .filter(OperatorHandler.class::isInstance)
                .map(h -> (OperatorHandler<?>) h)
                .collect(Collectors.toList());
    }

    /**
     * @return The first registered logic operator handler, or null when there is none
     */
    public LogicOperator getLogicOperatorHandler() {
        return tokenHandlers.stream()
                .filter(LogicOperator.class::isInstance)
                .map(LogicOperator.class::cast)
                .findFirst()
                .orElse(null);
    }

    public List<ErrorHandler<?>> getErrorHandlers() {
        return tokenHandlers.stream()
                .filter(ErrorHandler.class::isInstance)
                .map(h -> (ErrorHandler<?>) h)
                .collect(Collectors.toList());
    }

    /**
     * The prototype stored in a context for a native error type.
     *
     * @param errorType The name of the error type
     * @return An instance of that error type
     */
    public Token<?> getErrorInstance(String errorType) {
        return new ErrorInstance(errorType);
    }

    /**
     * Creates a token of the handler that holds values of the given class.
     *
     * @param clazz The class of the value, e.g. Boolean
     * @param value The value the new token holds
     * @return The new token, or null when no handler holds values of that class
     */
    public Token<?> invokeTokenOfType(Class<?> clazz, Object value) {
        return tokenHandlers.stream()
                .filter(h -> h.getClass().getGenericSuperclass() instanceof ParameterizedType)
                .filter(h -> Objects.equals(h.getGenericClass(), clazz))
                .findFirst()
                .map(h -> h.createToken(String.valueOf(value)))
                .orElse(null);
    }

    public boolean usesWhitespace() {
        return codeBlockStyle != CodeBlockStyle.DELIMITER;
    }

    /**
     * Turns the pattern of every GRAMMAR token handler into its pattern tokens.
     *
     * @param grammarLexer The lexer that reads grammar patterns
     */
    public void mapGrammarTokens(Lexer<?> grammarLexer) {
        tokenHandlers.stream()
                .filter(h -> h.getPatternType() == PatternType.GRAMMAR)
                .forEach(h -> h.setPatternTokens(grammarLexer.tokenize(h.getPattern()).getResult()));
    }
}
