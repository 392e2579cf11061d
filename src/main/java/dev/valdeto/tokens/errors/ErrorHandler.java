package dev.valdeto.tokens.errors;

import dev.valdeto.config.DefaultProperty;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.ParserFlag;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.VariableType;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.exception.ParserException;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenParameters;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Setter;

/**
 * Denotes a type that is an error handler. Handles
 * any errors that may be thrown by the Java virtual
 * machine. This must also contain an internal type
 * name (standardised).
 *
 * <p>
 * This error mapper will take an error and check if an
 * error type exists for the given error token instance.
 * </p>
 *
 * <p>
 * If the {@link #errorJVMMap} contains the object type, then this
 * handler will take the error.
 * </p>
 *
 * @param <T> The error type.
 */
public abstract class ErrorHandler<T extends Enum<T>> extends Token<String> {
    /**
     * The error mapping map, mapping error
     * type names to error types.
     */
    protected Map<String, T> errorMap;

    /**
     * The error java map, this denotes what
     * mappings are available for the provided
     * errors.
     */
    protected Map<Class<? extends Throwable>, T> errorJVMMap;

    /**
     * The expression that was executed, this is supposed to
     * be the message that was provided to the parser.
     */
    @Setter
    protected String executedExpression;

    /**
     * The trace element that denotes where
     * the error occurred.
     */
    @Setter
    protected TraceElement traceElement;

    /**
     * The stack trace of LARF calls that lead to the error.
     */
    @Setter
    protected List<String> stackTrace;

    /**
     * The native JVM stack trace, this will only
     * be shown if native errors are enabled.
     */
    @Setter
    protected List<String> nativeStackTrace;

    /**
     * The language name that denotes the standard
     * String, this is only really used in this class.
     */
    @Setter
    protected String languageName;

    /**
     * Determines if this is a native exception or a LARF exception.
     */
    @Setter
    protected boolean isNative;

    /**
     * Determines if native exceptions should be shown.
     */
    @Setter
    protected boolean showNative;

    /**
     * Creates a new error handler with the given
     * name and error type.
     *
     * @param name The name to use.
     */
    protected ErrorHandler(String name) {
        // The name doubles as the initial value until setMessage replaces it.
        super(name, name);
        this.isNative = false;
        this.showNative = false;
        // The maps must exist before the init calls below, which fill them through addErrorMapping
        // and addErrorJVMMapping.
        this.errorMap = new HashMap<>();
        this.errorJVMMap = new HashMap<>();
        this.stackTrace = new ArrayList<>();
        this.nativeStackTrace = new ArrayList<>();
        this.languageName = "Unknown";
        // These run inside this constructor, before subclass field initialisers, so mappings must
        // not rely on subclass instance fields.
        initErrorHandlers();
        initJVMErrorMappings();
    }

    /**
     * Initialises any error handlers.
     *
     * <code>
     *     addErrorMapping("\\{\\{\\{.*.}\\}\\}", ...);
     * </code>
     */
    public abstract void initErrorHandlers();

    /**
     * Initialises any JVM error mappings.
     *
     * <code>
     *     addErrorJVMMapping(Throwable.class, ...);
     * </code>
     */
    public abstract void initJVMErrorMappings();

    /**
     * Adds a new string error mapping.
     *
     * @param name The name to use.
     * @param value The value.
     */
    protected void addErrorMapping(String name, T value) {
        errorMap.put(name, value);
    }

    /**
     * Adds an error JVM mapping.
     *
     * @param ex The exception.
     * @param value The mapped error.
     * @param <L> The type.
     */
    protected <L extends Throwable> void addErrorJVMMapping(Class<L> ex, T value) {
        errorJVMMap.put(ex, value);
    }

    /**
     * Maps the error type to an error type name.
     *
     * @param ex The exception.
     *
     * @return The error type, or the {@link #errorJVMMap}
     * {@code get(ex.getClass()}.
     */
    private T mapErrorType(Throwable ex) {
        // This is an exact class lookup, so subclasses of a mapped exception do not match. Mapping
        // RuntimeException does not cover IllegalArgumentException.
        return errorJVMMap.get(ex.getClass());
    }

    /**
     * Maps the error type to an error type name.
     *
     * @param type The error type.
     *
     * @return The error type, or the {@link #errorMap}
     * {@code get(type)}
     */
    private T mapErrorType(String type) {
        return errorMap.get(type);
    }

    /**
     * Determines if this error handler can handle the
     * given error type.
     *
     * @param type The error type.
     *
     * @return {@code false} if the error type does not exist.
     */
    public boolean canHandle(String type) {
        // Matches the map key exactly, even though getPattern() treats the keys as regex
        // alternatives.
        return Objects.nonNull(errorMap.get(type));
    }

    /**
     * Determines if this handler can handle the given error
     * mapping.
     *
     * @param e The error mapping.
     *
     * @return {@code false} if the error type does not exist.
     */
    public boolean canHandle(Enum<?> e) {
        return errorMap.containsValue(e);
    }

    /**
     * Creates a new instance of the error handler for the given
     * error type name.
     *
     * @param config The config.
     * @param traceElement The trace element where this error was raised.
     * @param type The error to convert.
     * @param message The message that was provided in the error, regardless
     *               of if this returns an empty handler.
     *
     * @return The created handler if the type is mapped, else empty.
     */
    public Optional<Token<?>> createHandler(String expression, LARFConfig config,
                                           List<TraceElement> traceElement, LARFContext context,
                                           String type, String message) {
        var errorType = mapErrorType(type);
        if (Objects.nonNull(errorType)) {
            // Reverse lookup picks the first key mapped to the type. When several keys share a
            // type, HashMap iteration order decides the name. get() cannot fail because errorType
            // came from errorMap.
            Token<?> error = createToken(errorMap.entrySet().stream()
                    .filter(v -> v.getValue().equals(errorType))
                    .findFirst().get().getKey());
            // createToken builds an instance of this class, so this branch holds unless a subclass
            // overrides createToken.
            if (error instanceof ErrorHandler<?> handler) {
                handler.setMessage(message);
                var stackTrace = constructStackTrace(context, traceElement);
                handler.setExecutedExpression(expression);
                handler.setStackTrace(stackTrace);
                handler.setNative(false);
                handler.setLanguageName(config.getLanguageID());
                handler.setShowNative(false);
                // traceElement must be non-empty, or get(0) throws.
                error.setTraceElement(traceElement.get(0));
            }
            return Optional.of(error);
        }
        return Optional.empty();
    }

    /**
     * Creates a new instance of the error handler for the given
     * error type.
     *
     * @param config The config.
     * @param traceElements The trace elements where the error was raised.
     * @param errorType The error to convert.
     * @param message The message that was provided in the error, regardless
     *               of if this returns an empty handler.
     * @param <L> The type of error.
     *
     * @return The created handler if the type is non-null, else empty.
     */
    public <L extends Enum<?>> Optional<Token<?>> createHandler(String expression, LARFConfig config,
                                                       List<TraceElement> traceElements, LARFContext context,
                                                       L errorType, String message) {
        if (Objects.nonNull(errorType)) {
            // errorType must be a value in errorMap, or findFirst().get() throws
            // NoSuchElementException. Check canHandle(Enum) first.
            Token<?> error = createToken(errorMap.entrySet().stream()
                    .filter(v -> v.getValue().equals(errorType))
                    .findFirst().get().getKey());
            if (error instanceof ErrorHandler<?> handler) {
                handler.setMessage(message);
                var stackTrace = constructStackTrace(context, traceElements);
                handler.setExecutedExpression(expression);
                handler.setStackTrace(stackTrace);
                handler.setNative(false);
                handler.setLanguageName(config.getLanguageID());
                handler.setShowNative(false);
                // traceElements must be non-empty, or get(0) throws.
                error.setTraceElement(traceElements.get(0));
            }
            return Optional.of(error);
        }
        return Optional.empty();
    }

    /**
     * Creates a new instance of the error handler from an error
     * raised by the JVM.
     *
     * @param expression The executed expression.
     * @param ex The exception.
     * @param config The config.
     * @param traceElement The trace element where this error was raised.
     *
     * @return The created handler if the type is mapped, else empty.
     */
    public Optional<Token<?>> createHandler(String expression, Throwable ex, LARFConfig config,
                                            List<TraceElement> traceElement, LARFContext context) {
        var type = mapErrorType(ex);
        // The containsValue check keeps the findFirst().get() below from failing.
        if (Objects.nonNull(type) && errorMap.containsValue(type)) {
            Token<?> error = createToken(errorMap.entrySet().stream()
                    .filter(v -> v.getValue().equals(type))
                    .findFirst().get().getKey());
            if (error instanceof ErrorHandler<?> handler) {
                handler.setMessage(ex.getMessage());
                // -1 keeps the whole JVM trace; any other value caps the frame count. A limit of 3
                // on a 10-frame trace keeps the first 3; 0 keeps none.
                var limit = config.getProperty(DefaultProperty.JVM_TRACE_LIMIT, Integer.class);
                List<String> nativeStackTrace = new ArrayList<>();
                if (limit == -1) {
                    // Then we want to retrieve all errors;
                    nativeStackTrace = Stream.of(ex.getStackTrace())
                            .map(element -> String.format("%s.%s(%s:%d)", element.getClassName(),
                                    element.getMethodName(), element.getFileName(), element.getLineNumber()))
                            .collect(Collectors.toList());
                } else {
                    for (int i = 0; i < ex.getStackTrace().length && i < limit; i++) {
                        var element = ex.getStackTrace()[i];
                        // Each frame formats like "pkg.Cls.method(Cls.java:12)". A missing file
                        // name prints "null".
                        nativeStackTrace.add(String.format("%s.%s(%s:%d)", element.getClassName(),
                                element.getMethodName(), element.getFileName(), element.getLineNumber()));
                    }
                }
                var stackTrace = constructStackTrace(context, traceElement);
                handler.setExecutedExpression(expression);
                handler.setNativeStackTrace(nativeStackTrace);
                handler.setStackTrace(stackTrace);
                handler.setNative(true);
                handler.setLanguageName(config.getLanguageID());
                // Only JVM-mapped handlers can show the native trace; string-mapped handlers
                // always set this false.
                handler.setShowNative(config.getProperty(DefaultProperty.FLAG_NATIVE_ERRORS, Boolean.class));
                error.setTraceElement(traceElement.get(0));
            }
            return Optional.of(error);
        }
        return Optional.empty();
    }

    /**
     * Traverses the token context to identify the stack trace that lead to this error.
     *
     * @param context The context.
     * @param traceElements The LARF 'stack' traces that lead to this point.
     *
     * @return The list of token stack traces.
     */
    protected static List<String> constructStackTrace(LARFContext context, List<TraceElement> traceElements) {
        var stackTrace = new ArrayList<String>();
        // Works on a copy so popping leaves the context's token stack intact.
        Stack<Token<?>> cloned = (Stack<Token<?>>) context.getTokenStack().clone();
        // Traverse until we find a function definition.
        while (!cloned.isEmpty() && cloned.peek().getVariableType() != VariableType.FUNCTION) {
            cloned.pop();
        }
        // The top of the stack is now the innermost function definition, so add its stack reference.
        if (!cloned.isEmpty() && cloned.peek().getVariableType() == VariableType.FUNCTION) {
            // Function tokens that are not TokenParameters appear as "Unknown". The innermost
            // frame uses the first trace element as its location.
            var identifier = cloned.peek() instanceof TokenParameters params ? params.getNameIdentifier() : "Unknown";
            stackTrace.add(String.format("%s.%s(%s)",
                    Optional.ofNullable(cloned.peek().getOriginalParent()).orElse("Unknown"),
                    identifier,
                    traceElements.isEmpty() ? "None" : traceElements.get(0)));
        }
        String lastTrace = null;
        // Walks outward; each enclosing function gets the location of the last call instigator
        // popped above it.
        while (!cloned.isEmpty()) {
            var topMost = cloned.pop();
            if (!cloned.isEmpty() && cloned.peek().getVariableType() == VariableType.FUNCTION) {
                var identifier = cloned.peek() instanceof TokenParameters params ? params.getNameIdentifier() : "None";
                var originalParent = Optional.ofNullable(cloned.peek().getOriginalParent()).orElse("Default");
                // Without a recorded call location, fall back to the provided trace elements.
                if (Objects.isNull(lastTrace)) {
                    // With no recorded call site, use the second trace element if there is one,
                    // else the first. An empty list throws here.
                    lastTrace = traceElements.size() > 1 ? traceElements.get(1).toString() : traceElements.get(0).toString();
                }
                stackTrace.add(String.format("%s.%s(%s)",
                        originalParent,
                        identifier,
                        lastTrace));
                // Reset so each call site is used by one frame only.
                lastTrace = null;
            }
            if (topMost.isCallInstigator()) {
                // Remembered for the next enclosing function frame found below.
                lastTrace = topMost.getTraceElement().toString();
            }
        }
        // A call site with no enclosing function becomes a top-level "Default.None(...)" entry.
        if (Objects.nonNull(lastTrace)) {
            stackTrace.add(String.format("%s.%s(%s)", "Default",
                    "None", lastTrace));
        }
        // Drop leading entries that share their source location with the entry after them.
        while (stackTrace.size() > 1) {
            // Greedily captures the text inside the outermost parentheses. Given "A.f(x:3)" then
            // "B.g(x:3)", the first entry is dropped.
            var p = Pattern.compile("\\((.+)\\)");
            var m1 = p.matcher(stackTrace.get(0));
            var m2 = p.matcher(stackTrace.get(1));
            if (m1.find() && m2.find() && Objects.equals(m1.group(1), m2.group(1))) {
                stackTrace.remove(0);
            } else {
                break;
            }
        }
        return stackTrace;
    }

    @Override
    public PatternType getPatternType() {
        return PatternType.REGEX;
    }

    @Override
    public String getPattern() {
        // '^(errorType1|errorType2|...)'
        return String.format("^(%s)", String.join("|", errorMap.keySet()));
    }

    @Override
    public Set<ParserFlag> getParserFlags() {
        return new HashSet<>(Collections.singletonList(ParserFlag.ERROR));
    }

    @Override
    public Token<String> createToken(String value) {
        try {
            // Subclasses need a public constructor taking one String. Reflection failures become a
            // ParserException carrying only a message.
            return (Token<String>) this.getClass().getConstructor(String.class).newInstance(value);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            throw new ParserException(String.format("Error creating new error token with value '%s' for type '%s'", value, this.getClass().getSimpleName()));
        }
    }

    @Override
    public Optional<String> getGuidance(String token, List<Integer> groupsCount) {
        return Optional.empty();
    }

    @Override
    protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
        return Collections.singletonList(this);
    }

    public void setMessage(String message) {
        // The message is stored as the token value, replacing the name set by the constructor.
        setValue(message);
    }

    @Override
    public String toString() {
        // The "(Mapped JVM Error)" tag needs both isNative and showNative.
        var header = String.format("%s: %s %s", getName(), getValue(), isNative && showNative ? "(Mapped JVM Error)" : "");
        // The JVM section is added only when showNative is set; otherwise the extra native trace
        // argument is ignored by String.format. The LARF trace falls back to traceElement, then
        // "None".
        return String.format("%s\n%s\nOperation: %s\n%s Trace:\n  at %s\n" + (showNative ? "JVM Trace:\n  at %s" : ""),
                header,
                String.format("%" + header.length() + "s", "").replace(' ', '='),
                executedExpression,
                languageName,
                stackTrace.isEmpty() ? (traceElement == null ? "None" : traceElement.toString()) : String.join("\n  at ", stackTrace),
                String.join("\n  at ", nativeStackTrace));
    }
}
