/*
 * Token is the abstract base for lexer and grammar tokens: it holds a typed value plus a list of
 * grammar pattern entries walked by a tokenPosition cursor. During lexing, match() compiles the
 * subclass's regex, optionally cuts the consumed text from the Expression, and passes the last
 * capture group to createToken. During grammar matching, isNextToken, matchNextToken,
 * findNextPositionAfterMatch and progressToken advance the cursor through nested pattern entries.
 * Along the way they move collected context tokens into TokenGroup trees owned by the root token;
 * clean() later prunes those trees. Execution runs through processNoParams, processWithParams or
 * processWithCallback, each wrapping the subclass's process call between parser.tokenStart and
 * parser.tokenEnd.
 */
package dev.valdeto.tokens;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import dev.valdeto.callback.ReferenceCallback;
import dev.valdeto.config.DefaultProperty;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.ExpressionNotationType;
import dev.valdeto.enums.ParserFlag;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.TokenType;
import dev.valdeto.enums.VariableType;
import dev.valdeto.enums.operators.AssignmentOperatorType;
import dev.valdeto.error.NativeError;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.exception.LexerException;
import dev.valdeto.exception.ParserException;
import dev.valdeto.model.Expression;
import dev.valdeto.model.JumpPoint;
import dev.valdeto.model.MatchedToken;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.tokens.base.NonToken;
import dev.valdeto.tokens.base.TokenValue;
import dev.valdeto.tokens.errors.ErrorHandler;
import dev.valdeto.tokens.errors.ErrorToken;
import dev.valdeto.tokens.errors.NativeErrorHandler;
import dev.valdeto.tokens.errors.TypeErrorToken;
import dev.valdeto.tokens.grammar.GrammarError;
import dev.valdeto.tokens.grammar.GrammarExpression;
import dev.valdeto.tokens.grammar.GrammarGroup;
import dev.valdeto.tokens.grammar.GrammarModifier;
import dev.valdeto.tokens.grammar.GrammarReference;
import dev.valdeto.tokens.grammar.GrammarToken;
import dev.valdeto.tokens.grammar.GrammarType;
import dev.valdeto.tokens.grammar.GrammarValue;
import dev.valdeto.tokens.jump.JumpPointToken;
import dev.valdeto.tokens.operators.OperatorHandler;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Jackson writes only non-null fields and records the concrete class name so subclasses
 * deserialize polymorphically; Lombok generates accessors and a SuperBuilder, except where a
 * hand-written method of the same name exists below.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@SuperBuilder
public abstract class Token<T> implements Cloneable, Serializable {
    protected static final String RESULT_VARIABLE = "result";
    /**
     * A random UUID is assigned by both constructors and replaced on every clone; getUID exposes
     * it, while the hand-written getId below hides Lombok's getter for this field.
     */
    private String id;
    /**
     * The token's payload; equals, hashCode, toString and most grammar comparisons are based on
     * it.
     */
    private T value;
    private String name;
    private TokenType tokenType;
    private int indentLevel;
    /**
     * Grammar entries this token must match in order; the no-arg constructor leaves this null,
     * which is why many methods below check for null before walking it.
     */
    private List<Token<?>> patternTokens;

    /**
     * TokenGroup trees built while progressing; on the root token these receive the matched
     * context tokens.
     */
    @Setter(AccessLevel.PROTECTED)
    private List<TokenGroup> tokenGroups;
    /**
     * Lombok's setter is suppressed; flags change through addParserFlag and clearParserFlags, or
     * through the live set returned by getParserFlags.
     */
    @Setter(AccessLevel.NONE)
    private Set<ParserFlag> parserFlags;

    /**
     * Cursor into patternTokens; a value equal to the list size means the token is complete (see
     * isComplete).
     */
    protected int tokenPosition;
    private VariableType variableType;
    /**
     * Set to a group id on the root by completeToken so the same group is not attached to its
     * parent twice in one progress pass; the one-argument progressToken resets it to the empty
     * string.
     */
    private String completedGroup;
    /**
     * When set, the token resolves to this variable reference; getPreResolved falls back to this
     * token, and set() refuses to assign without it.
     */
    private Token<?> preResolved;
    /**
     * Marked when a type, modifier or error entry consumes the token, which stops progressToken
     * from recursing on it again.
     */
    private boolean processed;
    private boolean newLine;
    private TraceElement traceElement;
    private String originalParent;
    /**
     * Set on the calling token by processWithParams before the call runs.
     */
    private boolean callInstigator;
    /**
     * performErrorChecking only inspects result tokens with this flag set, either on themselves or
     * on a token held as their value.
     */
    private boolean thrown;
    /**
     * populateJumpPoints appends to this list on each call.
     */
    private List<JumpPoint> jumpPoints;

    /**
     * Defaults used when a subclass calls the no-arg constructor: PRIMARY type, a fresh UUID and
     * empty group, flag and jump lists; patternTokens, name and value stay null.
     */
    protected Token() {
        this.tokenType = TokenType.PRIMARY;
        this.id = UUID.randomUUID().toString();
        this.tokenGroups = new ArrayList<>();
        this.parserFlags = new HashSet<>();
        this.jumpPoints = new ArrayList<>();
    }

    protected Token(String name, T value) {
        this(name, value, TokenType.PRIMARY);
    }

    /**
     * The value goes through setValue, so a setter overridden in a subclass runs during
     * construction.
     */
    protected Token(String name, T value, TokenType tokenType) {
        this.name = name;
        this.setValue(value);
        this.patternTokens = new ArrayList<>();
        this.tokenGroups = new ArrayList<>();
        this.parserFlags = new HashSet<>();
        this.jumpPoints = new ArrayList<>();
        this.id = UUID.randomUUID().toString();
        this.tokenType = tokenType;
    }

    /**
     * This method checks if the token holds the same class type as {@code compare}
     *
     * @param compare The class to compare the token to
     * @return True if the token holds the same value or is a child of {@code compare} or false if not
     */
    public boolean is(Class<?> compare) {
        // The test is applied to the held value, not to the token object; a null value is never an
        // instance, so it returns false.
        if (compare.isInstance(this.getValue())) {
            return true;
        }
        return false;
    }

    public String getUID() {
        return id;
    }

    @Override
    public String toString() {
        // A null value prints as the simple class name, for example "StringToken{null}"; String
        // values are wrapped in double quotes, and any other value uses its own toString.
        if (Objects.isNull(this.getValue())) {
            return String.format("%s{null}", this.getClass().getSimpleName());
        }

        return (this.getValue() instanceof String) ? String.format("\"%s\"", this.getValue()) : this.getValue().toString();
    }

    /**
     * Receives the text of the last capture group of a successful match (the whole match when the
     * pattern has no groups) and returns a new token instance for it.
     */
    public abstract Token<T> createToken(String capture);

    protected Token<T> cloneDefaultProperties(Token<T> newToken) {
        // A value whose toString is empty is stored as null, so an empty capture such as "" yields
        // a token with no value.
        T value = (Objects.nonNull(newToken.getValue()) && newToken.getValue().toString().isEmpty()) ? null : newToken.getValue();
        return this.cloneDefaultProperties(newToken, value);
    }

    protected Token<T> cloneDefaultProperties(Token<T> newToken, T value) {
        // Each pattern entry is cloned so the new token walks its own copy of the grammar; sharing
        // the entries would let one token's progress move another's cursor.
        newToken.setPatternTokens(this.patternTokens.stream().map(Token::clone).map(t -> (Token<?>) t).collect(Collectors.toList()));
        // Each top-level entry's cursor is set back to 0 so the new token starts matching from the
        // beginning of its grammar.
        newToken.getPatternTokens().forEach(t -> t.setTokenPosition(0));
        newToken.getPatternTokens().stream().filter(GrammarGroup.class::isInstance).map(GrammarGroup.class::cast).forEach(g -> g.setTokenPosition(0));
        newToken.setValue(value);
        newToken.setName(name);
        return newToken;
    }

    /**
     * This method gains the associated type of pattern for this token
     *
     * @return The pattern type associated with this token
     */
    public abstract PatternType getPatternType();

    /**
     * This method gets the pattern to be used to match and instantiate the given token
     *
     * @return The pattern which should be used to create a usable instance of the handler's token class
     */
    public abstract String getPattern();

    /**
     * This method gets the Java {@link Pattern} flags to be used alongside {@link #getPattern()} for the construction of the pattern
     *
     * @return The Java {@link Pattern} flags to be used alongside the provided pattern
     * @see Pattern
     */
    public List<Integer> getPatternFlags() {
        // An empty list makes getMatcher compile the pattern without flags.
        return new ArrayList<>();
    }

    /**
     * This method gets the associated guidance for a given input to be added to the history tree item
     *
     * @param match The most most command associated with this matched value
     * @param guess This is a guess associated with the matched input for predictive parsing
     * @return An optional containing the associated guidance from the current handler implementation
     */
    public abstract Optional<String> getGuidance(String match, List<Integer> guess);

    /**
     * Subclass execution logic; callers go through the processNoParams wrapper so the parser sees
     * start and end events around it.
     */
    protected abstract List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config);

    /**
     * For certain token types, this function can be overridden to gain easy access to a variable name.
     *
     * @return This token's name
     */
    public Optional<String> getVariableName() {
        return Optional.empty();
    }

    /**
     * tokenEnd sits in a finally block, so the parser's end event fires even when process throws.
     */
    public List<Token<?>> processNoParams(LARFParser parser, LARFContext context, LARFConfig config) {
        parser.tokenStart(this);
        try {
            return this.process(parser, context, config);
        } finally {
            parser.tokenEnd(this);
        }
    }

    /**
     * The source token, when given, is flagged as the call instigator before execution; only this
     * entry point runs checked-error validation on the result.
     */
    public List<Token<?>> processWithParams(Token<?> source, LARFParser parser, LARFContext context, LARFConfig config, List<Token<?>> params) {
        parser.tokenStart(this);

        if (Objects.nonNull(source)) {
            source.setCallInstigator(true);
        }

        try {
            // Tokens that don't implement TokenParameters throw a ParserException, and the finally
            // block still reports tokenEnd.
            if (this instanceof TokenParameters paramHandler) {
                List<Token<?>> result = paramHandler.process(parser, context, config, params);
                return performErrorChecking(config, context, result);
            } else {
                throw new ParserException(String.format("The token %s cannot accept parameters when executing (should extend TokenParameters)", this.getClass().getSimpleName()));
            }

        } finally {
            parser.tokenEnd(this);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Token<?>> performErrorChecking(LARFConfig config, LARFContext context, List<Token<?>> result) {
        // This requires the token to be a TokenExtension, or the cast throws ClassCastException; a
        // null throws list is treated as empty.
        List<ErrorToken> throwsToken = Optional.ofNullable(((TokenExtension) this).getThrowsToken()).orElse(Collections.emptyList());
        // Only the first NativeErrorHandler registered in the config is used for checked-error
        // lookup.
        NativeErrorHandler nativeHandler = config.getErrorHandlers().stream()
                .filter(NativeErrorHandler.class::isInstance)
                .map(NativeErrorHandler.class::cast)
                .findFirst()
                .orElse(null);

        if (Objects.isNull(nativeHandler)) {
            // User doesn't use native error handler, ignore checked errors and fallback.
            return result;
        }

        // Keeps thrown result tokens that are TokenInstances and maps each to its full transitive
        // dependency set; Collectors.toMap throws IllegalStateException if two kept tokens are
        // equal under equals (same class and value).
        Map<TokenInstance, Set<String>> typeResults = result.stream()
                .filter(t -> t.isThrown() || (((t.getValue() != null) && t.getValue() instanceof Token) && (((Token<?>) t.getValue()).isThrown())))
                .filter(TokenInstance.class::isInstance)
                .map(TokenInstance.class::cast)
                .collect(Collectors.toMap(t -> t, t -> this.buildDependencyList(context, t)));

        // Flattens every error type name declared in the throws clause into one list.
        List<String> throwsErrors = throwsToken.stream()
                .flatMap(t -> t.getErrorTypes().stream())
                .collect(Collectors.toList());

        List<String> thrownErrors = new ArrayList<>();
        // Picks one instance whose dependencies include a checked type value of the native
        // handler; its type name goes into thrownErrors and its dependencies are copied into a new
        // set. findFirst stops the stream after that single match.
        Set<String> typedErrors = typeResults.entrySet().stream()
                .filter(e -> e.getValue().stream().anyMatch(d -> nativeHandler.getTypeValues(NativeError.CHECKED).contains(d)))
                .map(e -> {
                    Set<String> newSet = new HashSet<>();
                    thrownErrors.add(e.getKey().getTypeName());
                    newSet.addAll(e.getValue());
                    return newSet;
                })
                .findFirst()
                .orElse(new HashSet<>());

        // The instance's own type name joins its dependencies, so declaring either the type or any
        // ancestor in the throws list satisfies the check.
        typedErrors.addAll(thrownErrors);

        // Example: dependencies {A, B}, where B is a checked type value. A throws list of [B]
        // returns the result unchanged, while a throws list of [C] replaces the whole result with
        // one TypeErrorToken.
        if (!typedErrors.isEmpty() && !typedErrors.stream().anyMatch(throwsErrors::contains)) {
            return Collections.singletonList(TypeErrorToken.createHandler("Unknown", "Error",
                    String.format("Checked error(s) %s not caught or thrown on by %s %s",
                            String.join(" or ", thrownErrors),
                            this.getName(), ((TokenExtension) this).getNameIdentifier()), config, Collections.singletonList(this.traceElement), context));
        }

        return result;
    }

    /**
     * Dependency names are resolved through the context; each one that refers to a TokenInstance
     * adds its own dependencies recursively, and the name itself is always added.
     */
    protected Set<String> buildDependencyList(LARFContext context, TokenInstance instance) {
        Set<String> dependencies = new HashSet<>();

        instance.getDependencies().forEach(d -> {
            Object result = context.getContextObject(d);
            if (Objects.nonNull(result) && result instanceof TokenInstance childType) {
                dependencies.addAll(this.buildDependencyList(context, childType));
            }
            // Type should override checked exceptions
            dependencies.add(d);
        });

        return dependencies;
    }

    /**
     * Mirrors processNoParams for TokenCallback implementations, throwing ParserException
     * otherwise; no checked-error validation runs on this path.
     */
    public List<Token<?>> processWithCallback(LARFParser parser, LARFContext context, LARFConfig config, ReferenceCallback callback) {
        parser.tokenStart(this);
        try {
            if (this instanceof TokenCallback paramHandler) {
                return paramHandler.process(parser, context, config, callback);
            } else {
                throw new ParserException("This token cannot accept parameters when executing");
            }

        } finally {
            parser.tokenEnd(this);
        }
    }

    /**
     * Every base handler is tried in dry-run mode first, so the expression is not cut; the first
     * handler that matches supplies nextValue.
     */
    public Optional<Token<T>> match(Set<Token<?>> baseHandlers, Expression expression, boolean dryRun) {
        Optional<String> nextValue = baseHandlers.stream()
                .map(h -> h.match(expression, true))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();

        Matcher m = getMatcher(expression.getValue());

        if (m.find()) {
            // This handler yields to a base handler whose captured text is longer than this
            // match's end offset. Example: a base capture "==" has length 2 and this match ends at
            // 1, so the result is empty.
            if ((nextValue.isPresent()) && (m.end() < nextValue.get().length())) {
                return Optional.empty();
            }

            // Only a real run removes the matched prefix from the expression; dry runs leave it
            // intact for the next handler to try.
            if (!dryRun) {
                expression.cutTo(m.end(0));
            }

            return Optional.of(this.createToken(m.group(m.groupCount())));
        }

        return Optional.empty();
    }

    /**
     * Same regex step as above without base-handler arbitration; it returns the raw captured text
     * instead of a token.
     */
    public Optional<String> match(Expression expression, boolean dryRun) {
        Matcher m = getMatcher(expression.getValue());

        if (m.find()) {
            if (!dryRun) {
                expression.cutTo(m.end(0));
            }

            return Optional.of(m.group(m.groupCount()));
        }

        return Optional.empty();
    }

    /**
     * Only REGEX pattern types can be scanned, and any other type throws LexerException; the
     * pattern is compiled again on every call.
     */
    protected Matcher getMatcher(String value) {
        if (this.getPatternType() != PatternType.REGEX) {
            throw new LexerException(String.format("The handler '%s' cannot be used to scan for regex matches", this.name));
        }

        Pattern p;

        if (!this.getPatternFlags().isEmpty()) {
            int combinedFlags = 0;

            // Flags are combined with bitwise OR. Example: CASE_INSENSITIVE (2) and MULTILINE (8)
            // give 10.
            for (int flag : this.getPatternFlags()) {
                combinedFlags |= flag;
            }

            p = Pattern.compile(this.getPattern(), combinedFlags);
        } else {
            p = Pattern.compile(this.getPattern());
        }

        return p.matcher(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Tokens of different concrete classes are never equal, even when their values match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Token<?> token = (Token<?>) o;

        // A token with a null value equals only itself, through the identity check above.
        if (this.getValue() == null) {
            return false;
        }

        return this.getValue().equals(token.getValue());
    }

    /**
     * Unlike equals, this ignores the concrete class and compares only values.
     */
    public boolean equalsValue(LARFConfig config, Token<?> token) {
        if (this == token) {
            return true;
        }

        if (token == null) {
            return false;
        }

        if (this.getValue() == null) {
            return false;
        }

        // String values compare case-insensitively unless the CASE_SENSITIVE property is true; a
        // missing property counts as false.
        boolean caseSensitive = Optional.ofNullable(config.getProperty(DefaultProperty.CASE_SENSITIVE, Boolean.class)).orElse(false);
        if (this.getValue() instanceof String && token.getValue() instanceof String && !caseSensitive) {
            return this.getValue().toString().equalsIgnoreCase(token.getValue().toString());
        }

        return this.getValue().equals(token.getValue());
    }

    @Override
    public int hashCode() {
        // Falls back to the name when the value is null; equals returns false for null values
        // anyway, so this stays consistent with it.
        return (Objects.isNull(this.getValue())) ? Objects.hash(this.name) : Objects.hash(this.getValue());
    }

    /**
     * When convert is empty, clazz.cast throws ClassCastException if the value is not of that
     * type.
     */
    public <L> L getValue(Class<L> clazz) {
        // The raw value is cast only when convert gives nothing.
        return this.convert(clazz).orElseGet(() -> clazz.cast(this.getValue()));
    }

    /**
     * Hook for subclasses that can convert their value into another type; the default produces
     * nothing, so getValue(Class) falls back to a plain cast.
     */
    protected <L> Optional<L> convert(Class<L> clazz) {
        return Optional.empty();
    }

    /**
     * Reports whether the token can be accepted at the cursor or at a reachable later entry. The
     * cursor must be inside patternTokens, and a non-NonToken argument must carry a non-null
     * value.
     */
    public boolean isNextToken(LARFConfig config, Token<?> token) {
        Token<?> currentPos = this.getPatternTokens().get(this.getTokenPosition());

        if (currentPos instanceof GrammarValue && !(token instanceof NonToken)) {
            GrammarValue grammarValue = (GrammarValue) currentPos;

            if (grammarValue.isCapture() &&
                    Objects.equals(grammarValue.getValueType(), token.getValue().getClass().getSimpleName())) {
                return true;
            }
        }

        // Expressions and captures absorb arbitrary tokens, so the entry after them is what
        // decides whether this token fits.
        if ((currentPos instanceof GrammarExpression || isGrammarCapture(currentPos)) && (this.getTokenPosition() + 1 < this.getPatternTokens().size())) {
            currentPos = this.getPatternTokens().get(this.getTokenPosition() + 1);
        }

        if ((currentPos instanceof GrammarGroup) && (!currentPos.isComplete())) {
            boolean result = currentPos.isNextToken(config, token);

            if (result) {
                return true;
            }
        }

        // Type and modifier entries accept any token whose value string is a key in the config's
        // internal types or modifiers.
        if (currentPos instanceof GrammarType && config.getInternalTypes().containsKey(token.getValue().toString()) ||
                currentPos instanceof GrammarModifier && config.getModifiers().containsKey(token.getValue().toString())) {
            return true;
        }

        // Looks ahead past the cursor; each group and capture gets a chance to accept the token,
        // and optional groups are skipped over.
        for (int tempPosition = this.getTokenPosition(); tempPosition + 1 < this.getPatternTokens().size(); tempPosition++) {
            Token<?> nextToken = this.getPatternTokens().get(tempPosition + 1);

            if (nextToken instanceof GrammarGroup nextGroup) {
                boolean result = nextToken.isNextToken(config, token);

                if (result) {
                    return true;
                }

                if (nextGroup.isOptional()) {
                    continue;
                }
            }
            if (nextToken instanceof GrammarType && config.getInternalTypes().containsKey(token.getValue().toString()) ||
                    nextToken instanceof GrammarModifier && config.getModifiers().containsKey(token.getValue().toString())) {
                // The only state change in this method: the cursor moves forward by one when a
                // later type or modifier entry accepts the token.
                this.tokenPosition++;
                return true;
            }

            if (nextToken.getValue() != null && nextToken.getValue().equals(token.getValue())) {
                return true;
            }

            if (!(token instanceof NonToken) &&
                    (nextToken instanceof GrammarValue && ((GrammarValue) nextToken).isCapture() &&
                            Objects.equals(((GrammarValue) nextToken).getValueType(), token.getValue().getClass().getSimpleName()))
            ) {
                return true;
            }

            // The look-ahead stops at the first entry that isn't an optional GrammarToken, and the
            // answer becomes a literal comparison against the cursor entry or the one after it.
            if (!(nextToken instanceof GrammarToken) || !((GrammarToken<?>) nextToken).isOptional()) {
                return currentPos.equalsValue(config, token) || (this.getTokenPosition() + 1 < this.getPatternTokens().size() && this.getPatternTokens().get(this.getTokenPosition() + 1).equalsValue(config, token));
            }
        }

        return currentPos.equalsValue(config, token) || (this.getTokenPosition() + 1 < this.getPatternTokens().size() && this.getPatternTokens().get(this.getTokenPosition() + 1).equalsValue(config, token));
    }

    /**
     * Convenience overload that doesn't move the cursor and discards the group-in-progress signal.
     */
    public Optional<Token<?>> matchNextToken(LARFConfig config, Token<?> token) {
        return matchNextToken(config, token, false, new AtomicBoolean(false));
    }

    /**
     * Returns the pattern entry that would accept token, if any. groupInProgress is set when a
     * partly matched group blocks the search.
     */
    public Optional<Token<?>> matchNextToken(LARFConfig config, Token<?> token, boolean updateToPosition, AtomicBoolean groupInProgress) {
        // Leaf entries have no pattern of their own, so they are compared directly against the
        // token.
        if (Objects.isNull(this.getPatternTokens()) || this.getPatternTokens().isEmpty()) {

            boolean valueCheck = Objects.equals(this.getValue(), token.getValue());

            if (valueCheck) {
                // Equal values count only for NonToken, TokenValue or OperatorHandler tokens, or
                // when the token's value is null.
                valueCheck = ((token instanceof NonToken) || (token instanceof TokenValue) || (token instanceof OperatorHandler) || token.getValue() == null);
            }

            if (!valueCheck && this instanceof GrammarType) {
                valueCheck = config.getInternalTypes().containsKey(token.getValue().toString());
            }

            if (!valueCheck && this instanceof GrammarModifier) {
                valueCheck = config.getModifiers().containsKey(token.getValue().toString());
            }

            if (!valueCheck && this instanceof GrammarValue && !(token instanceof NonToken)) {
                valueCheck = Objects.equals(token.getValue().getClass().getSimpleName(),
                        ((GrammarValue) this).getValueType());

                if (!valueCheck) {
                    // A capture entry also accepts any TokenValue with a non-null value, whatever
                    // its class name.
                    valueCheck = (this.isCaptureToken() && token instanceof TokenValue && token.getValue() != null);
                }
            }

            return (valueCheck) ? Optional.of(this) : Optional.empty();
        }

        // Only GrammarToken entries are examined; any other entry is passed over without a check.
        for (int i = this.getTokenPosition(); i < this.getPatternTokens().size(); i++) {
            Token<?> current = this.getPatternTokens().get(i);

            if (current instanceof GrammarToken<?> patternToken) {
                // A required reference can't be checked here, so it is returned at once, and the
                // cursor moves onto it when updateToPosition is set.
                if (current instanceof GrammarReference && !patternToken.isOptional()) {
                    if (updateToPosition) {
                        this.setTokenPosition(i);
                    }
                    return Optional.of(current);
                }

                // The recursion uses the default overload, so nested entries never move their own
                // cursors or set groupInProgress.
                Optional<Token<?>> result = current.matchNextToken(config, token);
                if (result.isPresent()) {
                    return result;
                }

                if (i < this.getPatternTokens().size() - 1) {
                    // If entry i isn't a group that is midway through, the entry right after it
                    // gets one look-ahead try.
                    if (!this.inMiddleGroup(this.getPatternTokens().get(i))) {
                        Optional<Token<?>> nextImmediate = this.getPatternTokens().get(i + 1).matchNextToken(config, token);
                        if (nextImmediate.isPresent()) {
                            return nextImmediate;
                        }


                    } else if (!this.areRestOptional(this.getPatternTokens().get(i))) {
                        groupInProgress.set(true);
                        return Optional.empty();
                    }
                }
            }
        }

        return this.startsNextRepetition(config, token) ? Optional.of(this.getPatternTokens().get(0)) : Optional.empty();
    }

    /**
     * Whether this is a repeatable group on its last entry, an expression, and token is its first
     * entry, which ends the repetition and starts the next one.
     */
    private boolean startsNextRepetition(LARFConfig config, Token<?> token) {
        // Example: entries [A, B, expr] with the cursor on expr (2) and a token equal to A give
        // true.
        return this.isRepeatable() && this.getTokenPosition() > 0 && this.getTokenPosition() == this.getPatternTokens().size() - 1 &&
                this.getPatternTokens().get(this.getTokenPosition()) instanceof GrammarExpression &&
                this.getPatternTokens().get(0).equalsValue(config, token);
    }

    /**
     * True only for a GrammarGroup whose cursor sits strictly between its first and last entry.
     * Example: with 4 entries, positions 1 and 2 give true, while 0 and 3 give false.
     */
    private boolean inMiddleGroup(Token<?> active) {
        if (active.getPatternTokens().isEmpty() || active.getTokenPosition() == 0) {
            return false;
        }

        return ((active instanceof GrammarGroup) && (active.getTokenPosition() > 0) &&
                (active.getTokenPosition() < (active.getPatternTokens().size() - 1)));
    }

    /**
     * Checks the entries after the cursor; an empty tail counts as all optional, and an optional
     * nested group does not count as optional here.
     */
    private boolean areRestOptional(Token<?> active) {
        return active.getPatternTokens().subList(active.getTokenPosition() + 1, active.getPatternTokens().size()).stream()
                .allMatch(t -> (t instanceof GrammarValue) && ((GrammarValue) t).isOptional());
    }

    private boolean isGrammarCapture(Token<?> currentToken) {
        return currentToken instanceof GrammarValue && ((GrammarValue) currentToken).isCapture();
    }

    /**
     * Starts a progress pass with this token as the root, clearing completedGroup so completeToken
     * can attach groups again during this pass.
     */
    public void progressToken(LARFConfig config, Token<?> lastToken, List<Token<?>> context, List<Token<?>> evaluated) {
        this.setCompletedGroup("");

        this.progressToken(config, lastToken, context, evaluated, this);
    }

    /**
     * Advances the cursor after lastToken and files the collected context tokens into the root's
     * TokenGroups. It handles three cases: a forward move, a completed current entry, or
     * delegation into the current entry.
     */
    public void progressToken(LARFConfig config, Token<?> lastToken, List<Token<?>> context, List<Token<?>> evaluated, Token<?> root) {
        if (Objects.isNull(this.getPatternTokens())) {
            return;
        }

        Token<?> patternToken = this.getPatternTokens().get(this.getTokenPosition());
        // Captured before the search, because findNextPositionAfterMatch may append lastToken to
        // context or clear it; the final branch needs the earlier state.
        boolean hasContextItems = !context.isEmpty();
        // A real search, not a dry run: it can update child cursors and file context on the way.
        int position = this.findNextPositionAfterMatch(config, lastToken, context, root, false);

        if (position > this.getTokenPosition()) {
            if (!context.isEmpty()) {
                // The entry just before the new position owns the context, unless it is a plain
                // literal or already the current entry. Example: moving from 1 to 3 with entry 2 a
                // capture makes entry 2 the owner.
                if (this.getTokenPosition() < position - 1 &&
                        (!(this.getPatternTokens().get(position - 1) instanceof GrammarValue) ||
                                ((GrammarValue) this.getPatternTokens().get(position - 1)).isCapture())) {
                    patternToken = this.getPatternTokens().get(position - 1);
                }
                // A group that has not begun owns none of it: the last expression before the
                // literal does.
                for (int j = position - 1; patternToken instanceof GrammarGroup && patternToken.getTokenPosition() == 0 && j > this.getTokenPosition(); j--) {
                    if (this.getPatternTokens().get(j) instanceof GrammarExpression) {
                        patternToken = this.getPatternTokens().get(j);
                    }
                }

                // The base getId returns null, so tokens without an overriding id fall back to
                // their UID when their group is looked up.
                String groupId = Objects.isNull(patternToken.getId()) ? patternToken.getUID() : patternToken.getId();

                TokenGroup found = root.findTokenGroup(groupId);
                // For an assignment, a matched group that already holds tokens is discarded, so
                // the context is filed by the fallback rules below.
                if (Objects.nonNull(found) && this.isAssignment(config, context)) {
                    // It would seem the lexer found a matching token group for this, which isn't right
                    if (!found.getTokens().isEmpty()) {
                        found = null;
                    }
                }

                // In whitespace mode, a missing group is created only when the root has no active
                // group. It is inserted at the number of capture entries before the cursor.
                if (Objects.isNull(found) && config.usesWhitespace()) {
                    int expectedIndex = this.getTokenGroupIndexForActive();
                    if (Objects.isNull(root.getActiveGroup())) {
                        found = new TokenGroup();
                        found.setGroupId(groupId);
                        root.getTokenGroups().add(expectedIndex, found);
                    }
                }

                if (Objects.nonNull(found)) {
                    // When this token's innermost incomplete entry is an expression, the context
                    // is nested as one TokenGroup so the expression's tokens stay together.
                    if (this.getActiveToken(true) instanceof GrammarExpression) {
                        found.getTokens().add(new TokenGroup(context));
                    } else {
                        found.getTokens().addAll(context);
                    }

                    // Context is cleared once filed, so the same tokens are never added to two
                    // groups.
                    context.clear();
                }

                // Context left over when no group was found goes to the root's group at index
                // getCurrentGroup() - 1 (created if the root has none). Assignments on
                // non-persisting literals go to evaluated instead.
                if (!context.isEmpty()) {
                    if ((!(patternToken instanceof GrammarValue) && !this.isAssignment(config, context)) ||
                            ((GrammarToken) patternToken).isPersist()) {
                        if (root.getCurrentGroup() - 1 < root.getTokenGroups().size()) {
                            if (root.getTokenGroups().isEmpty()) {
                                root.getTokenGroups().add(new TokenGroup());
                            }

                            TokenGroup existing = root.getTokenGroups().get(Math.max(0, root.getCurrentGroup().intValue() - 1));
                            existing.getTokens().addAll(context);
                        } else {
                            root.getTokenGroups().add(new TokenGroup(context));
                        }
                    } else {
                        evaluated.addAll(context);
                    }

                    context.clear();
                }
            }

            // The cursor moves only after the context has been filed, because the filing steps
            // above read the old position.
            this.setTokenPosition(position);
        } else if (patternToken.isComplete()) {
            // Looks up the group by the entry's id first and falls back to this token's id;
            // Optional.orElse evaluates the fallback lookup every time.
            TokenGroup found = Optional.ofNullable(root.findTokenGroup(patternToken.getId()))
                    .orElse(root.findTokenGroup(this.getId()));

            if (found != null && !(patternToken instanceof GrammarExpression)) {
                this.completeToken(found, patternToken, root, context);
            }
        } else if (!hasContextItems || !context.isEmpty()) {
            Token<?> current = patternToken.getActiveToken(true, true);

            // Delegation happens only when the current entry's active group is complete, lastToken
            // wasn't consumed as a type or modifier, and lastToken isn't already the last context
            // item.
            if (current.isComplete() && !lastToken.isProcessed() &&
                    (context.isEmpty() || !context.get(context.size() - 1).equals(lastToken))) {
                patternToken.progressToken(config, lastToken, context, evaluated, root);
            }
        }
    }

    /**
     * Counts capture entries before the cursor, giving the index where the active entry's
     * TokenGroup belongs. Example: [capture, literal, capture] with the cursor at 2 gives 1.
     */
    private int getTokenGroupIndexForActive() {
        int count = 0;
        for (int i = 0; i < this.getPatternTokens().size(); i++) {
            Token<?> current = this.getPatternTokens().get(i);

            if (i == this.getTokenPosition()) {
                return count;
            }

            if (current.isCaptureToken()) {
                count++;
            }
        }

        return count;
    }

    public boolean isAssignment(LARFConfig config, List<Token<?>> source) {
        // The operator index follows the notation: PREFIX 0, INFIX 1, anything else 2.
        int operatorPos = config.getNotationType() == ExpressionNotationType.PREFIX ? 0 :
                config.getNotationType() == ExpressionNotationType.INFIX ? 1 : 2;

        // Example: infix [x, =, 5] has size 3, which is greater than 1, and an ASSIGN operator at
        // index 1, so it is an assignment; prefix needs at least two tokens.
        return source.size() > Math.max(1, operatorPos) && source.get(operatorPos) instanceof OperatorHandler &&
                ((OperatorHandler) source.get(operatorPos)).getOpType() == AssignmentOperatorType.ASSIGN;
    }

    /**
     * Closes lastGroup: it snapshots the child groups, moves context in, and attaches the snapshot
     * to the parent group once per pass. It then rewinds repeatable entries for their next
     * repetition.
     */
    private void completeToken(TokenGroup lastGroup, Token<?> patternToken, Token<?> root, List<Token<?>> context) {
        // Also clears the ids of the original child groups, so later lookups no longer find them.
        List<Token<?>> childMatches = this.cloneChildPatternGroups(lastGroup);
        TokenGroup lastGroupCopy = new TokenGroup(lastGroup.getGroupId(), childMatches); // Make immutable state

        if (!context.isEmpty()) {
            // Several context tokens are wrapped into one TokenGroup when child groups exist, and
            // added flat otherwise; a single token is always added directly.
            if (context.size() > 1) {
                lastGroup.getTokens().addAll(!childMatches.isEmpty() ? Collections.singletonList(new TokenGroup(context)) : context);
            } else {
                lastGroup.getTokens().add(context.get(0));
            }

            context.clear();
        }

        // The parent is looked up before the id is cleared below, because the parent search only
        // matches groups with a non-null id.
        TokenGroup parent = this.findParentOfTokenGroup(root.getTokenGroups(), lastGroup);
        // completedGroup on the root stops a second attach of the same group within one progress
        // pass.
        if (!Objects.equals(root.getCompletedGroup(), lastGroup.getGroupId())) {
            if (Objects.isNull(parent)) {
                throw new LexerException(String.format("Could not find the parent group of current TokenGroup (%s)!", lastGroup.getGroupId()));
            }

            root.setCompletedGroup(lastGroup.getGroupId());
            parent.getTokens().add(lastGroupCopy);

            if (Objects.isNull(parent.getGroupId()) || parent.getGroupId().isEmpty()) {
                // An unnamed parent gets a placeholder id so later searches treat it as a live
                // group.
                parent.setGroupId("random");
            }

            if (lastGroup.getTokens().isEmpty()) {
                parent.getTokens().remove(lastGroup);
            }

            // Clearing the id stops findMatch from matching this group by group id again.
            lastGroup.setGroupId(null);
        }
        // A finished repeatable entry is rewound to 0 so the next repetition can match.
        if (patternToken.isComplete() && patternToken.isRepeatable()) {
            patternToken.resetTokenPosition();
        }
    }

    /**
     * Builds shell copies holding only nested group ids and structure, walking backwards so the
     * result is reversed; plain tokens are dropped. Example: [group a, token, group b] gives [copy
     * b, copy a].
     */
    private List<Token<?>> cloneChildPatternGroups(TokenGroup original) {
        List<Token<?>> foundGroups = new ArrayList<>();

        for (int i = original.getTokens().size() - 1; i > -1; i--) {
            Token<?> subGroup = original.getTokens().get(i);

            if (subGroup instanceof TokenGroup) {
                TokenGroup newGroup = new TokenGroup(new ArrayList<>());
                newGroup.setGroupId(((TokenGroup) subGroup).getGroupId());

                if (Objects.nonNull(((TokenGroup) subGroup).getTokens()) && !(((TokenGroup) subGroup).getTokens()).isEmpty()) {
                    List<Token<?>> found = this.cloneChildPatternGroups((TokenGroup) subGroup);
                    if (!found.isEmpty()) {
                        newGroup.getTokens().addAll(found);
                    }
                }

                // A subgroup is kept only if it has an id or non-empty nested copies; copied
                // originals lose their id.
                if ((Objects.nonNull(newGroup.getGroupId()) && !newGroup.getGroupId().isEmpty()) || !newGroup.getTokens().isEmpty()) {
                    foundGroups.add(newGroup);
                    if (Objects.nonNull(((TokenGroup) subGroup).getGroupId())) {
                        ((TokenGroup) subGroup).setGroupId(null);
                    }
                }
            }
        }

        return foundGroups;
    }

    /**
     * Depth-first search for the group that directly contains group. A group's children are the
     * TokenGroups among its tokens plus its own tokenGroups; the top-level list entries themselves
     * are never returned as a match.
     */
    private TokenGroup findParentOfTokenGroup(List<TokenGroup> tokenGroups, TokenGroup group) {
        for (TokenGroup current : tokenGroups) {
            List<TokenGroup> subGroups = current.getTokens().stream()
                    .filter(TokenGroup.class::isInstance)
                    .map(TokenGroup.class::cast)
                    .collect(Collectors.toList());

            if (Objects.nonNull(current.getTokenGroups())) {
                subGroups.addAll(current.getTokenGroups());
            }

            for (TokenGroup subGroup : subGroups) {
                if (Objects.nonNull(subGroup.getGroupId()) && subGroup.equals(group)) {
                    return current;
                }
            }

            TokenGroup result = this.findParentOfTokenGroup(subGroups, group);
            if (Objects.nonNull(result)) {
                return result;
            }
        }

        return null;
    }

    /**
     * A TokenGroup searches its tokens; any other token searches its tokenGroups.
     */
    public TokenGroup findTokenGroup(String id) {
        return this.findMatch(this instanceof TokenGroup ? ((TokenGroup) this).getTokens() :
                this.getTokenGroups().stream().map(tg -> (Token<?>) tg).collect(Collectors.toList()), id);
    }

    private TokenGroup findMatch(List<Token<?>> tokens, String id) {
        for (Token<?> current : tokens) {
            // Matches on group id or UID, both ignoring case, and searches depth-first into every
            // token; a matching UID on a non-TokenGroup token makes the cast throw
            // ClassCastException.
            if ((current instanceof TokenGroup && Objects.nonNull(((TokenGroup) current).getGroupId()) &&
                    ((TokenGroup) current).getGroupId().equalsIgnoreCase(id)) ||
                    current.getUID().equalsIgnoreCase(id)) {
                return (TokenGroup) current;
            } else {
                TokenGroup result = current.findTokenGroup(id);
                if (Objects.nonNull(result)) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Grammar subclasses override these hooks; the base token is never a capture, never repeatable
     * and has no group id.
     */
    protected boolean isCaptureToken() {
        return false;
    }

    protected boolean isRepeatable() {
        return false;
    }

    protected String getId() {
        return null;
    }

    /**
     * Counts the grouping or capturing entries up to and including the cursor. Example: [literal,
     * capture, literal, expression] with the cursor at 3 gives 2; a complete token counts all of
     * its entries.
     */
    public Long getCurrentGroup() {
        return this.getPatternTokens().subList(0, (this.getTokenPosition() == this.getPatternTokens().size()) ? this.getTokenPosition() : this.getTokenPosition() + 1).stream()
                .filter(pt -> (pt instanceof GrammarGroup) ||
                        (pt instanceof GrammarExpression) ||
                        (pt instanceof GrammarReference) ||
                        (pt instanceof GrammarModifier) ||
                        (pt instanceof GrammarType) ||
                        (pt instanceof GrammarError) ||
                        (pt instanceof GrammarValue && ((GrammarValue) pt).isCapture()))
                .count();
    }

    /**
     * Returns i when a nested entry advanced (that child stays current), i + 1 when entry i
     * consumed lastToken directly, 1 when a repeatable group takes lastToken as the start of its
     * next repetition, and -1 when nothing matched.
     */
    public int findNextPositionAfterMatch(LARFConfig config, Token<?> lastToken, List<Token<?>> context, Token<?> root, boolean dryRun) {

        // Leaves have no entries and return -1, so their parent matches them through the checks
        // below.
        if (Objects.isNull(this.getPatternTokens()) || this.getPatternTokens().isEmpty()) {
            return -1;
        }

        // The start is clamped so that a complete token still retests its last entry.
        int start = Math.min(this.getTokenPosition(), this.getPatternTokens().size() - 1);
        // The scan does not stop at an entry that fails to match, optional or not, so lastToken
        // can match a later entry and skip those in between.
        for (int i = start; i < this.getPatternTokens().size(); i++) {
            Token<?> token = this.getPatternTokens().get(i);
            // The child's old cursor shows which of its entries gathered the current context.
            int originalPos = token.getTokenPosition();
            int pos = token.findNextPositionAfterMatch(config, lastToken, context, root, dryRun);
            if (pos != -1) {
                token.setTokenPosition(pos);

                // Context gathered for an expression this search passed over is not the group's.
                if (!dryRun && !context.isEmpty() && this.getPatternTokens().subList(start, i).stream().noneMatch(GrammarExpression.class::isInstance)) {
                    if (originalPos < token.getPatternTokens().size()) {
                        // A multiple group moving onto a required non-group entry collects the
                        // context in a "multiGroup" TokenGroup inside its own group, which is
                        // created on first use.
                        if (pos < token.getPatternTokens().size() && !((GrammarToken) token.getPatternTokens().get(pos)).isOptional() && token instanceof GrammarGroup &&
                                ((GrammarGroup) token).isMultiple() && !(token.getPatternTokens().get(originalPos) instanceof GrammarGroup)) {
                            TokenGroup found = root.findTokenGroup(((GrammarGroup) token).getGroupId());
                            Optional<TokenGroup> existing = found.getTokens().stream()
                                    .filter(TokenGroup.class::isInstance)
                                    .map(TokenGroup.class::cast)
                                    .filter(tg -> "multiGroup".equals(tg.getGroupId()))
                                    .findFirst();
                            if (existing.isPresent()) {
                                existing.get().getTokens().addAll(context);
                                context.clear();
                            } else {
                                TokenGroup multiWriteGroup = new TokenGroup(context);
                                multiWriteGroup.setGroupId("multiGroup");
                                found.getTokens().add(multiWriteGroup);

                                context.clear();
                            }
                        } else {
                            // Otherwise the context is filed against the child entry the child was
                            // on before it advanced.
                            this.addToGroup(token, token.getPatternTokens().get(originalPos), context, root, false);
                        }
                    }
                }

                return i;
            }

            // A typed capture consumes lastToken into context; a NonToken ends the search with -1.
            if (this.tokenMatchesType(token, lastToken)) {
                if (!(lastToken instanceof NonToken)) {
                    context.add(lastToken);

                    return i + 1;
                } else {
                    return -1;
                }
            }

            // Type, modifier and error entries are marked processed so progressToken won't recurse
            // on lastToken. For the type and modifier checks the token's value must be non-null.
            if (token instanceof GrammarType && config.getInternalTypes().containsKey(lastToken.getValue().toString()) ||
                    token instanceof GrammarModifier && config.getModifiers().containsKey(lastToken.getValue().toString()) ||
                    token instanceof GrammarError && lastToken instanceof ErrorHandler) {
                lastToken.setProcessed(true);
                context.add(lastToken);

                return i + 1;
            }

            if (token.equalsValue(config, lastToken)) {
                // A literal match keeps lastToken in context only when the entry persists;
                // otherwise it is consumed silently.
                if ((token instanceof GrammarValue && ((GrammarValue) this.getPatternTokens().get(i)).isPersist())) {
                    context.add(lastToken);
                }

                return i + 1;
            }
        }

        // Returns 1 because lastToken has just matched the first entry of the new repetition; the
        // previous repetition's context is filed first unless this is a dry run.
        if (this.startsNextRepetition(config, lastToken)) {
            if (!dryRun) {
                this.addToGroup(this, this.getPatternTokens().get(this.getTokenPosition()), context, root, false);
            }
            return 1;
        }

        return -1;
    }

    /**
     * Compares simple class names exactly, so a value whose class extends the declared type does
     * not match.
     */
    private boolean tokenMatchesType(Token<?> patternToken, Token<?> lastToken) {
        if (patternToken instanceof GrammarValue grammarValue) {
            return grammarValue.isCapture() &&
                    Objects.equals(grammarValue.getValueType(),
                            lastToken.getValue().getClass().getSimpleName());
        }

        return false;
    }

    public void addToGroup(Token<?> token, Token<?> lastGroup, List<Token<?>> context, Token<?> root, boolean addToLastGroup) {
        // The token's own id is used unless lastGroup is a group with pattern entries and there is
        // context, in which case lastGroup's id is used.
        String groupId = token.getId();

        if (Objects.nonNull(lastGroup.getPatternTokens()) && !context.isEmpty() && lastGroup instanceof GrammarGroup) {
            groupId = lastGroup.getId();
        }

        TokenGroup found = Optional.ofNullable(root.findTokenGroup(groupId))
                .orElse(root.findTokenGroup(this.getId()));

        if (addToLastGroup) {
            // With addToLastGroup, the context is appended, wrapped in one TokenGroup unless every
            // item is already a group; empty context counts as all groups and adds nothing.
            boolean allGroups = context.stream().allMatch(TokenGroup.class::isInstance);

            found.getTokens().addAll(!allGroups ? Collections.singletonList(new TokenGroup(context)) : context);
            context.clear();
        } else if (Objects.nonNull(found.getGroupId()) && !context.isEmpty()) {
            this.completeToken(found, token, root, context);
        }
    }

    public boolean isComplete() {
        // A null pattern list is never complete; an empty list is complete at position 0.
        return Objects.nonNull(this.getPatternTokens()) && this.getTokenPosition() >= this.getPatternTokens().size();
    }

    /**
     * Decides whether token fits the first meaningful entry, starting at the beginning or at the
     * cursor. Expressions and captures are skipped, and so are optional or (mid-match, with
     * context) non-equal literals. Example: [expr, "then", capture] from the start with token
     * "then" gives true.
     */
    public boolean firstNonCaptureToken(LARFConfig config, Token<?> token, int contextSize, boolean fromStart) {
        List<Token<?>> tokens = this.getPatternTokens();

        for (int i = fromStart ? 0 : this.getTokenPosition(); i < tokens.size(); i++) {
            Token<?> current = tokens.get(i);

            if (current instanceof GrammarExpression) {
                continue;
            }

            if (current instanceof GrammarValue) {
                if (!fromStart && contextSize != 0 && !current.equalsValue(config, token)) {
                    continue;
                }

                GrammarValue value = (GrammarValue) current;

                if (value.isCapture() || (!current.equalsValue(config, token) && value.isOptional())) {
                    continue;
                }
            }

            // Type and modifier entries answer by a config key lookup on the token's value as a
            // String.
            if (current instanceof GrammarType) {
                return config.getInternalTypes().containsKey(token.getValue(String.class));
            }

            if (current instanceof GrammarModifier) {
                return config.getModifiers().containsKey(token.getValue(String.class));
            }

            if (current instanceof GrammarGroup grammarGroup) {
                boolean result = grammarGroup.firstNonCaptureToken(config, token, contextSize, fromStart);

                // A failing optional group is stepped over; a required group's answer is final.
                if (result || !grammarGroup.isOptional()) {
                    return result;
                }
            } else {
                return current.equalsValue(config, token);
            }
        }

        return false;
    }

    /**
     * Checks this token's cursor at every level while descending through first entries of nested
     * groups; the answer is true only when that cursor is 0 and the descent reaches a non-group
     * entry.
     */
    public boolean isReset(Token<?> token) {
        if (this.getTokenPosition() != 0) {
            return false;
        }

        if (!(token instanceof GrammarGroup)) {
            return true;
        } else {
            return isReset(token.getPatternTokens().get(0));
        }
    }

    /**
     * Prunes the root's TokenGroups after matching: it clears their pattern entries, removes
     * groups holding only empty subgroups, and clears all group ids.
     */
    public void clean(boolean finalClean) {
        int counter = 0;

        if (Objects.isNull(this.getPatternTokens())) {
            return;
        }

        for (int j = 0; j < this.getPatternTokens().size(); j++) {
            if (this.getPatternTokens().get(j) instanceof GrammarToken) {
                GrammarToken<?> grammarToken = (GrammarToken<?>) this.getPatternTokens().get(j);

                if (grammarToken.isCaptureToken()) {
                    counter++;
                }
            }
        }

        // On a final clean, nothing is removed when the number of groups already equals the number
        // of capture entries.
        boolean dontCleanRoot = finalClean && (counter == this.getTokenGroups().size());

        for (int i = this.getTokenGroups().size() - 1; i > -1; i--) {
            TokenGroup current = this.getTokenGroups().get(i);

            if (Objects.nonNull(current.getPatternTokens())) {
                current.getPatternTokens().clear();
            }

            // containsNonTokenGroup runs first and prunes empty subgroups even when removal is
            // blocked. The size test is re-read each iteration. Example: with 2 captures and 4
            // groups, empty groups at indexes 3 and 2 are removed, but an empty one at 1 stays.
            if (!containsNonTokenGroup(current) && this.getTokenGroups().size() > counter && !dontCleanRoot) {
                this.getTokenGroups().remove(i);
            }

            // Ids are cleared even on groups removed just above.
            current.setGroupId(null);
            clearIds(current);
        }
    }

    public void clean() {
        this.clean(false);
    }

    /**
     * Walks backwards so that removing by index doesn't shift entries still to be visited.
     */
    private boolean containsNonTokenGroup(TokenGroup group) {
        boolean containsNonToken = false;

        for (int i = group.getTokens().size() - 1; i > -1; i--) {
            Token<?> current = group.getTokens().get(i);

            if (Objects.nonNull(current.getPatternTokens())) {
                current.getPatternTokens().clear();
            }

            if (!(current instanceof TokenGroup)) {
                containsNonToken = true;
            } else {
                boolean removed = false;

                // Empty subgroups are dropped, as are subgroups that end up holding only pruned
                // groups.
                if (((TokenGroup) current).getTokens().isEmpty()) {
                    group.getTokens().remove(i);
                    removed = true;
                }

                if (!removed && !containsNonTokenGroup((TokenGroup) current)) {
                    group.getTokens().remove(i);
                }
            }
        }

        // True when the group holds any non-group token or still has entries after pruning.
        return containsNonToken || !group.getTokens().isEmpty();
    }

    /**
     * Recursively clears the ids of every nested TokenGroup.
     */
    private void clearIds(TokenGroup group) {
        for (Token<?> token : group.getTokens()) {
            if (token instanceof TokenGroup) {
                ((TokenGroup) token).setGroupId(null);
                clearIds((TokenGroup) token);
            }
        }
    }

    /**
     * Recursively sets this cursor and every nested entry's cursor to 0; the field is written
     * directly, bypassing any setter.
     */
    public void resetTokenPosition() {
        this.tokenPosition = 0;

        if (Objects.isNull(this.getPatternTokens())) {
            return;
        }


        for (Token<?> token : this.getPatternTokens()) {
            token.resetTokenPosition();
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object clone() {
        try {
            // Object.clone is shallow, so apart from the new UUID the clone shares lists such as
            // tokenGroups, parserFlags and jumpPoints with the original.
            Token<?> cloned = (Token<?>) super.clone();
            cloned.setId(UUID.randomUUID().toString());

            // Only grammar groups deep-copy their entries; other tokens keep the same pattern
            // entry objects.
            if (cloned instanceof GrammarGroup) {
                cloned.setPatternTokens(cloned.getPatternTokens().stream().map(Token::clone).map(o -> (Token<?>) o).collect(Collectors.toList()));
            }

            return cloned;
        } catch (CloneNotSupportedException ex) {
            throw new LexerException("Cloning wasn't supported on token: " + this);
        }
    }

    public Token<?> getActiveToken(boolean nonComplete) {
        return this.getActiveToken(nonComplete, false);
    }

    public Token<?> getActiveToken(boolean nonComplete, boolean groupOnly) {
        return this.getActiveToken(nonComplete, groupOnly, false);
    }

    /**
     * Returns the entry at the cursor, following incomplete required groups downwards, or null
     * when there are no entries or the token is complete. Deeper levels always skip optional
     * groups.
     */
    public Token<?> getActiveToken(boolean nonComplete, boolean groupOnly, boolean includeOptionals) {
        if (Objects.isNull(this.getPatternTokens()) || this.getPatternTokens().isEmpty() ||
                (this.getTokenPosition() >= this.getPatternTokens().size())) {
            return null;
        }

        Token<?> current = this.getPatternTokens().get(this.getTokenPosition());

        if (current instanceof GrammarGroup && (includeOptionals || !((GrammarGroup) current).isOptional())) {
            if (!current.isComplete()) {
                Token<?> result = current.getActiveToken(nonComplete, groupOnly);
                // With groupOnly, the innermost group on the path is returned: if the deeper
                // result is not a group, the enclosing group is.
                if (result instanceof GrammarGroup && groupOnly) {
                    return result;
                } else {
                    return (!(result instanceof GrammarGroup) && groupOnly) ? current : result;
                }
            } else {
                return current;
            }
        }

        return current;
    }

    /**
     * Returns the innermost required group on the cursor path, or null when the cursor entry is
     * not one; the cursor must be inside the list, or get throws IndexOutOfBoundsException.
     */
    public Token<?> getActiveGroup() {
        Token<?> current = this.getPatternTokens().get(this.getTokenPosition());

        if (current instanceof GrammarGroup && !((GrammarGroup) current).isOptional()) {
            Token<?> found = current.getActiveGroup();
            if (Objects.isNull(found)) {
                return current;
            }

            return found;
        }

        return null;
    }

    /**
     * Looks up one of this token's TokenGroups by index and searches it.
     */
    public List<MatchedToken> getContainedTokensOfType(int searchGroup, String name) {
        TokenGroup sourceGroup = this.getTokenGroups().get(searchGroup);

        return this.getContainedTokensOfType(sourceGroup, name);
    }

    public List<MatchedToken> getContainedTokensOfType(TokenGroup sourceGroup, String name) {
        List<MatchedToken> result = new ArrayList<>();

        // Recursive search by name: matches found inside nested groups or inside an expression's
        // groups have the enclosing index applied through addPosition.
        for (int i = 0; i < sourceGroup.getTokens().size(); i++) {
            Token<?> current = sourceGroup.getTokens().get(i);
            int position = i; // Effectively final copy of the index for use in the lambdas below

            if (current instanceof TokenGroup) {
                List<MatchedToken> matches = getContainedTokensOfType((TokenGroup) current, name);

                result.addAll(matches.stream().map(m -> m.addPosition(position)).collect(Collectors.toList()));
            }

            if (current.isExpression()) {
                for (TokenGroup currentGroup : current.getTokenGroups()) {
                    List<MatchedToken> matches = getContainedTokensOfType(currentGroup, name);

                    result.addAll(matches.stream().map(m -> m.addPosition(position)).collect(Collectors.toList()));
                }
            }

            if (Objects.equals(current.getName(), name)) {
                result.add(new MatchedToken(i, current));
            }
        }

        return result;
    }


    public boolean isDefault() {
        return false;
    }

    public boolean isExpression() {
        return false;
    }


    @SuppressWarnings("unchecked")
    public Optional<Token<?>> getExpectedToken(List<Token<?>> context) {
        // Any cursor other than the last index, including a complete token, uses the generic
        // search from this token; a complete token therefore gets an empty result.
        if (this.getTokenPosition() != this.getPatternTokens().size() - 1) {
            return this.getExpectedToken(this);
        }

        // On a required group at the last entry, any group still in progress is asked first;
        // otherwise the group's next entry is checked.
        if (this.getPatternTokens().get(this.getTokenPosition()) instanceof GrammarGroup &&
                !((GrammarGroup) this.getPatternTokens().get(this.getTokenPosition())).isOptional()) {
            Optional<Token<?>> found = findExpectedInCompleteGroups();
            if (found.isPresent()) {
                return found;
            }

            GrammarGroup group = (GrammarGroup) this.getPatternTokens().get(this.getTokenPosition());

            return this.getExpectedToken(context, group, group.getTokenPosition());
        }

        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private Optional<Token<?>> findExpectedInCompleteGroups() {
        // Scans every entry from the start, not just from the cursor, and uses the first group
        // whose cursor hasn't reached its size.
        for (Token<?> current : this.getPatternTokens()) {
            if (current instanceof GrammarGroup && current.getTokenPosition() != current.getPatternTokens().size()) {
                return this.getExpectedToken(current);
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public Optional<Token<?>> getExpectedToken(Token<?> token) {
        // Starting one before the cursor lets the pre-increment check the cursor entry first.
        int counter = token.getTokenPosition() - 1; // Starts one before so the current position is checked first
        Token<?> current;

        do {
            if (++counter >= token.getPatternTokens().size()) {
                return Optional.empty(); // For example, if all remaining tokens are optional
            }

            current = token.getPatternTokens().get(counter);
        }
        // Skips optional entries, technically complete groups, expressions and the literal "val"
        // in any case; every entry reached must be a GrammarToken for the cast.
        while (((GrammarToken<?>) current).isOptional() ||
                (current instanceof GrammarGroup && ((GrammarGroup) current).isTechnicallyComplete()) ||
                current instanceof GrammarExpression ||
                (Objects.nonNull(current.getValue()) && current.getValue().toString().equalsIgnoreCase("val")) // skip the "val" token
        );

        // A group is searched from its own cursor, so the result is its next required entry.
        if (current instanceof GrammarGroup) {
            return this.getExpectedToken(current);
        }

        return Optional.of(current);
    }

    @SuppressWarnings("unchecked")
    private Optional<Token<?>> getExpectedToken(List<Token<?>> context, GrammarGroup group, int tokenPosition) {
        // Clamps a complete group's cursor to its last entry, which then yields empty.
        tokenPosition = Math.min(tokenPosition, group.getPatternTokens().size() - 1);

        if (tokenPosition != group.getPatternTokens().size() - 1) {
            Token<?> suspect = group.getPatternTokens().get(tokenPosition + 1);

            // The && binds tighter than ||: a non-multiple group expects any next entry except an
            // optional group. A required multiple group expects it only when context is non-empty
            // and it has more than one required entry.
            if ((!(suspect instanceof GrammarGroup) || !((GrammarGroup) suspect).isOptional()) &&
                    !group.isMultiple() || (!group.isOptional() && group.isMultiple() && !context.isEmpty() && this.countNonOptionals(group) > 1)) {
                return Optional.of(suspect);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns the first TokenGroup, in depth-first order, that directly holds a non-group token.
     * ignoreExpressions only lets an expression's own groups be searched first; the expression
     * token still counts as a non-group token afterwards.
     */
    public Optional<TokenGroup> findGroupWithTokens(boolean ignoreExpressions) {
        if (!(this instanceof TokenGroup)) {
            return Optional.empty();
        }

        for (Token<?> current : ((TokenGroup) this).getTokens()) {
            if (ignoreExpressions && current.isExpression()) {
                for (TokenGroup group : current.getTokenGroups()) {
                    Optional<TokenGroup> subGroupResult = group.findGroupWithTokens(ignoreExpressions);
                    if (subGroupResult.isPresent()) {
                        return subGroupResult;
                    }
                }
            }

            if (!(current instanceof TokenGroup)) {
                return Optional.of((TokenGroup) this);
            } else {
                Optional<TokenGroup> subGroupResult = current.findGroupWithTokens(ignoreExpressions);
                if (subGroupResult.isPresent()) {
                    return subGroupResult;
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Entries that are not GrammarTokens are not counted.
     */
    @SuppressWarnings("unchecked")
    private int countNonOptionals(GrammarGroup group) {
        int counter = 0;

        for (Token<?> current : group.getPatternTokens()) {
            if (current instanceof GrammarToken && !((GrammarToken<Object>) current).isOptional()) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Assigns value to the variable named by the pre-resolved token's value, keeping that
     * variable's existing data type and modifiers, and returns value; tokens without a
     * pre-resolved reference throw ParserException.
     */
    public Token<?> set(LARFContext context, Token<?> value) {
        if (Objects.isNull(this.preResolved)) {
            throw new ParserException(String.format("Expected variable, but found immutable '%s' whilst trying to assign value '%s'", this.getClass().getSimpleName(), String.format("%s(%s)", value.getClass().getSimpleName(), value.getValue())));
        }

        String tokenRef = this.getPreResolved().getValue().toString();
        String dataType = context.getDataType(tokenRef);

        context.set(this.getPreResolved().getValue().toString(), value, dataType, this.getPreResolved().getModifiers(context.getConfig()));

        return value;
    }

    public String toSimpleString() {
        return this.toString();
    }

    /**
     * Returns 0 both when entry 0 is the last required one and when every entry is optional.
     * Example: [required, required, optional] gives 1.
     */
    @SuppressWarnings("unchecked")
    public int getLastNonOptionalPosition() {
        for (int i = this.getPatternTokens().size() - 1; i > -1; i--) {
            if (!((GrammarToken<Object>) this.getPatternTokens().get(i)).isOptional()) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Overridable defaults: no parser priority, scoped, not ignored, no parent restrictions and a
     * parent depth of 2.
     */
    public boolean hasParserPriority() {
        return false;
    }

    public boolean isScoped() {
        return true;
    }

    public boolean isIgnored() {
        return false;
    }

    protected void addParserFlag(ParserFlag flag) {
        this.parserFlags.add(flag);
    }

    protected void clearParserFlags() {
        this.parserFlags.clear();
    }

    public List<Class<?>> getParentRestrictions() {
        return new ArrayList<>();
    }

    public int checkParentDepth() {
        return 2;
    }

    /**
     * Hand-written, so Lombok generates no getter; without a reference the token stands for
     * itself.
     */
    public Token<?> getPreResolved() {
        return Objects.isNull(this.preResolved) ? this : this.preResolved;
    }

    /**
     * Reads the type argument of the direct superclass, which works only when the runtime class
     * extends Token directly with a concrete class argument; otherwise a cast throws
     * ClassCastException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<T> getGenericClass() {
        ParameterizedType superclass = (ParameterizedType) getClass().getGenericSuperclass();

        return (Class) superclass.getActualTypeArguments()[0];
    }

    public List<TokenModifier> getModifiers(LARFConfig config) {
        return new ArrayList<>();
    }

    /**
     * True when the cursor is on the last entry, the innermost active group is multiple and the
     * active entry is optional. Example: a trailing multiple group waiting on an optional
     * separator can stop there.
     */
    @SuppressWarnings("unchecked")
    public boolean isTechnicallyComplete() {
        if (this.getTokenPosition() == this.getPatternTokens().size() - 1) {

            Token<?> activeGroup = this.getActiveToken(true, true);
            Token<?> activeToken = this.getActiveToken(true);

            return (activeGroup instanceof GrammarGroup && ((GrammarGroup) activeGroup).isMultiple())
                    && (activeToken instanceof GrammarToken && ((GrammarToken<Object>) activeToken).isOptional());
        }

        return false;
    }

    public boolean useParentContext() {
        return false;
    }

    public List<JumpPoint> populateJumpPoints() {
        // Each top-level group's labels are recorded with that group's index, so jumps resolve to
        // a group of this token and not to a position inside it.
        for (int i = 0; i < this.getTokenGroups().size(); i++) {
            TokenGroup current = this.getTokenGroups().get(i);
            int pos = i;
            List<JumpPoint> childJumps = this.populateGroupJumpPoints(current);

            childJumps.stream()
                    .map(JumpPoint::getLabel)
                    .forEach(label -> jumpPoints.add(new JumpPoint(pos, label)));
        }

        return this.jumpPoints;
    }

    private List<JumpPoint> populateGroupJumpPoints(TokenGroup group) {
        for (int i = 0; i < group.getTokens().size(); i++) {
            Token<?> current = group.getTokens().get(i);

            // Labels from nested groups are lifted with the index of the enclosing child group, so
            // the inner positions are replaced by the outer one.
            if (current instanceof TokenGroup childGroup) {
                this.populateGroupJumpPoints(childGroup);
                int pos = i;
                childGroup.getJumpPoints().stream()
                        .map(JumpPoint::getLabel)
                        .forEach(label -> group.getJumpPoints().add(new JumpPoint(pos, label)));
            } else if (current instanceof JumpPointToken) {
                group.getJumpPoints().add(new JumpPoint(i, ((JumpPointToken) current).getLabel()));
            } else {
                // Other tokens add their own jump points unchanged, with indexes relative to their
                // own groups.
                group.getJumpPoints().addAll(current.populateJumpPoints());
            }
        }

        return group.getJumpPoints();
    }

    public Set<ParserFlag> getParserFlags() {
        return this.parserFlags;
    }

    public Optional<List<Token<?>>> handleTokenFallback(LARFConfig config, List<Token<?>> context) {
        return Optional.empty();
    }

    /**
     * The leaf's trace comes first when given, followed by the trace of the first context token of
     * this token's class, if one exists.
     */
    public List<TraceElement> getTraceElements(LARFContext context, Token<?> leafToken) {
        Optional<Token<?>> found = context.getFirstTokenOfType(this.getClass());
        List<TraceElement> traceElements = new ArrayList<>();

        if (Objects.nonNull(leafToken)) {
            traceElements.add(leafToken.getTraceElement());
        }

        found.ifPresent(t -> traceElements.add(t.getTraceElement()));

        return traceElements;
    }
}
