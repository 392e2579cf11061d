package dev.valdeto.lexer;

import dev.valdeto.config.DefaultProperty;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.enums.CodeBlockStyle;
import dev.valdeto.enums.PatternType;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.exception.IndentationException;
import dev.valdeto.exception.LexerException;
import dev.valdeto.handler.LexerErrorHandler;
import dev.valdeto.model.Expression;
import dev.valdeto.model.LexerResult;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenGroup;
import dev.valdeto.tokens.base.NonToken;
import dev.valdeto.tokens.base.TokenValue;
import dev.valdeto.tokens.base.WhitespaceToken;
import dev.valdeto.tokens.grammar.GrammarError;
import dev.valdeto.tokens.grammar.GrammarExpression;
import dev.valdeto.tokens.grammar.GrammarGroup;
import dev.valdeto.tokens.grammar.GrammarModifier;
import dev.valdeto.tokens.grammar.GrammarReference;
import dev.valdeto.tokens.grammar.GrammarToken;
import dev.valdeto.tokens.grammar.GrammarType;
import dev.valdeto.tokens.grammar.GrammarValue;
import dev.valdeto.tokens.jump.JumpPointToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Turns source text into the tokens the parser runs. Regex token handlers are matched in the
 * config's order, then the literals of the grammar patterns (as {@link NonToken}), then
 * {@link TokenValue} as the catch-all. A token that fits the first entry of a GRAMMAR handler
 * starts a statement, which takes the following tokens until it is complete; its captures are
 * gathered in its token groups. Each line of a program but the last becomes a token group that
 * the parser runs on its own, so the value of a program is that of its last line.
 */
public class LARFLexer implements Lexer<Token<?>> {
    private static final String DEFAULT_SOURCE = "main";

    private final LARFConfig config;
    private final TokenValue valueHandler = new TokenValue();
    private final WhitespaceToken whitespaceHandler = new WhitespaceToken();
    private final Set<Token<?>> baseHandlers = Set.of(valueHandler);

    public LARFLexer(LARFConfig config) {
        this.config = config;
    }

    @Override
    public LexerResult<Token<?>> tokenize(String text) {
        return tokenize(text, DEFAULT_SOURCE);
    }

    @Override
    public LexerResult<Token<?>> tokenize(String text, String sourceId) {
        return new Run(sourceId).tokenize(text);
    }

    /**
     * An open statement, or the program itself when it has no statement, with the tokens it has
     * not taken yet.
     */
    private static class Frame {
        private final Token<?> statement;
        private final int startIndent;
        private final List<Token<?>> context = new ArrayList<>();
        private final List<Token<?>> evaluated = new ArrayList<>();
        private int lineStart;

        private Frame(Token<?> statement, int startIndent) {
            this.statement = statement;
            this.startIndent = startIndent;
        }
    }

    /**
     * The state of one call of tokenize.
     */
    private class Run {
        private final String sourceId;
        private final Stack<Frame> frames = new Stack<>();
        private final List<Token<?>> tokens = new ArrayList<>();
        private final List<String> literals;
        private int lineNumber = 1;
        private int indent;
        private int indentUnit;
        private int lastIndent;
        private boolean newLine = true;

        private Run(String sourceId) {
            this.sourceId = sourceId;
            this.frames.push(new Frame(null, 0));
            this.indentUnit = config.getCodeBlockStyle() == CodeBlockStyle.WHITESPACE_IDENTIFY ? 0 : config.getIndent();
            this.literals = grammarHandlers().stream()
                    .flatMap(h -> collectLiterals(h.getPatternTokens()).stream())
                    .distinct()
                    .sorted(Comparator.comparing(String::length).reversed())
                    .collect(Collectors.toList());
        }

        private LexerResult<Token<?>> tokenize(String text) {
            Expression expression = new Expression(text);

            while (!expression.getValue().isEmpty()) {
                Optional<String> whitespace = whitespaceHandler.match(expression, false);
                if (whitespace.isPresent()) {
                    lineNumber++;
                    newLine = true;
                    indent = whitespace.get().substring(whitespace.get().lastIndexOf('\n') + 1).length();
                    continue;
                }

                if (Character.isWhitespace(expression.getValue().charAt(0))) {
                    expression.cutTo(1);
                    continue;
                }

                Token<?> token = nextToken(expression);
                if (token.isIgnored()) {
                    continue;
                }
                token.setTraceElement(TraceElement.builder().source(sourceId).lineNumber(lineNumber).build());

                if (newLine) {
                    endLine(token);
                    token.setNewLine(true);
                    newLine = false;
                }
                token.setIndentLevel(indentUnit == 0 ? 0 : indent / indentUnit);

                tokens.add(token);
                Stack<Token<?>> containers = new Stack<>();
                frames.stream().map(f -> f.statement).filter(Objects::nonNull).forEach(containers::push);
                for (LexerErrorHandler handler : config.getLexerErrorHandlers()) {
                    handler.performCheck(sourceId, containers, frames.get(0).context, tokens);
                }

                accept(token);
            }

            indent = 0;
            endLine(null);
            while (frames.size() > 1) {
                Frame frame = frames.peek();
                if (!canFinish(frame)) {
                    Optional<List<Token<?>>> fallback = frame.statement.handleTokenFallback(config, frame.context);
                    if (fallback.isEmpty()) {
                        throw new LexerException(String.format("Expected '%s' to complete %s started at %s, but the input ended",
                                frame.statement.getExpectedToken(frame.context).map(Token::toString).orElse("end of statement"),
                                frame.statement.getName(), frame.statement.getTraceElement()));
                    }
                    frames.pop();
                    frames.peek().context.addAll(fallback.get());
                    continue;
                }
                finish();
            }

            Frame program = frames.pop();
            if (program.lineStart > 0) {
                wrapLine(program, false);
            }
            return new LexerResult<>(program.context, config.getLanguageID(), config.getLanguageVersion());
        }

        /**
         * Matches the regex handlers in the config's order, then the grammar literals, then the
         * catch-all value token.
         */
        private Token<?> nextToken(Expression expression) {
            for (Token<?> handler : config.getTokenHandlers()) {
                if (handler.getPatternType() == PatternType.REGEX) {
                    Optional<? extends Token<?>> found = handler.match(baseHandlers, expression, false);
                    if (found.isPresent()) {
                        return found.get();
                    }
                }
            }

            String base = valueHandler.match(expression, true).orElse("");
            for (String literal : literals) {
                if (expression.getValue().regionMatches(!isCaseSensitive(), 0, literal, 0, literal.length()) &&
                        base.length() <= literal.length()) {
                    NonToken nonToken = new NonToken(expression.getValue().substring(0, literal.length()));
                    expression.cutTo(literal.length());
                    return nonToken;
                }
            }

            return valueHandler.match(baseHandlers, expression, false)
                    .orElseThrow(() -> new LexerException(String.format("Unexpected input '%s' at %s:%d",
                            expression.getValue().split("\\s")[0], sourceId, lineNumber)));
        }

        private boolean isCaseSensitive() {
            return Optional.ofNullable(config.getProperty(DefaultProperty.CASE_SENSITIVE, Boolean.class)).orElse(false);
        }

        /**
         * Hands a token to the innermost statement that takes it, or starts a statement with it,
         * or keeps it with the tokens not taken yet.
         */
        private void accept(Token<?> token) {
            while (true) {
                Frame frame = frames.peek();
                Token<?> statement = frame.statement;

                if (Objects.nonNull(statement)) {
                    // An unexpected literal ends the statement, unless a trailing expression
                    // takes it as the start of a statement of its own.
                    if (canFinish(frame) && !expects(statement, token) && (restOptional(statement) ||
                            token instanceof NonToken && !(endsWithExpression(frame) && opensStatement(token)))) {
                        finish();
                        continue;
                    }

                    checkRequired(statement, token);
                    Optional<Token<?>> matched = Objects.isNull(token.getValue()) ? Optional.empty() :
                            statement.matchNextToken(config, token, true, new AtomicBoolean());
                    if (matched.isPresent()) {
                        collapseLines(frame);
                        if (matched.get() instanceof GrammarReference reference) {
                            statement.findTokenGroup(reference.getUID()).getTokens().add(token);
                            statement.setTokenPosition(statement.getTokenPosition() + 1);
                        } else {
                            statement.progressToken(config, token, frame.context, frame.evaluated);
                        }
                        frame.lineStart = Math.min(frame.lineStart, frame.context.size());
                        if (isDone(statement)) {
                            finish();
                        }
                        return;
                    }
                }

                if (startStatement(token)) {
                    return;
                }

                if (token instanceof NonToken nonToken && Objects.nonNull(config.getFallbackMatch()) &&
                        config.getFallbackMatch().get(nonToken)) {
                    Token<?> replaced = valueHandler.createToken(nonToken.getValue());
                    replaced.setTraceElement(token.getTraceElement());
                    replaced.setNewLine(token.isNewLine());
                    replaced.setIndentLevel(token.getIndentLevel());
                    token = replaced;
                }

                checkParents(token);
                frame.context.add(token);
                return;
            }
        }

        /**
         * A required type, modifier or value the token does not fit stops the statement.
         */
        private void checkRequired(Token<?> statement, Token<?> token) {
            List<Token<?>> entries = statement.getPatternTokens();
            int position = statement.getTokenPosition();
            Token<?> expected = statement.getActiveToken(true);
            // An optional group that the token does not begin leaves the entry after it to fit.
            while (expected instanceof GrammarGroup group && group.isOptional() && group.getTokenPosition() == 0 &&
                    ++position < entries.size() && (Objects.isNull(token.getValue()) || group.matchNextToken(config, token).isEmpty())) {
                expected = entries.get(position);
            }
            if ((expected instanceof GrammarType || expected instanceof GrammarModifier ||
                    expected instanceof GrammarValue value && value.isCapture()) && !((GrammarToken<?>) expected).isOptional() &&
                    (Objects.isNull(token.getValue()) || expected.matchNextToken(config, token).isEmpty())) {
                throw new LexerException(String.format("Expected '%s' to complete %s started at %s, but found '%s' at %s",
                        expected, statement.getName(), statement.getTraceElement(), token.getValue(), token.getTraceElement()));
            }
        }

        private boolean opensStatement(Token<?> token) {
            return grammarHandlers().stream().anyMatch(h -> h.firstNonCaptureToken(config, token, 0, true));
        }

        private boolean startStatement(Token<?> token) {
            if (!(token.getValue() instanceof String)) {
                return false;
            }

            for (Token<?> handler : grammarHandlers()) {
                if (handler.firstNonCaptureToken(config, token, 0, true)) {
                    Token<?> statement = handler.createToken(token.getValue(String.class));
                    statement.setTraceElement(token.getTraceElement());
                    statement.setNewLine(token.isNewLine());
                    statement.setIndentLevel(token.getIndentLevel());
                    checkParents(statement);
                    statement.getTokenGroups().addAll(createGroups(statement.getPatternTokens()));

                    frames.push(new Frame(statement, indent));
                    statement.progressToken(config, token, frames.peek().context, frames.peek().evaluated);
                    if (isDone(statement)) {
                        finish();
                    }
                    return true;
                }
            }

            return false;
        }

        /**
         * One group for each capture entry, found again by the entry's id. The entries of a
         * grammar group are gathered in a group of their own, held by a group that collects its
         * repetitions.
         */
        private List<TokenGroup> createGroups(List<Token<?>> patternTokens) {
            List<TokenGroup> groups = new ArrayList<>();
            for (Token<?> entry : patternTokens) {
                if (entry instanceof GrammarGroup grammarGroup) {
                    TokenGroup repetition = new TokenGroup(grammarGroup.getGroupId(), new ArrayList<>(createGroups(grammarGroup.getPatternTokens())));
                    groups.add(new TokenGroup(List.of(repetition)));
                } else if (isCapture(entry)) {
                    groups.add(new TokenGroup(entry.getUID(), new ArrayList<>()));
                }
            }
            return groups;
        }

        private boolean isCapture(Token<?> entry) {
            return entry instanceof GrammarExpression || entry instanceof GrammarReference || entry instanceof GrammarType ||
                    entry instanceof GrammarModifier || entry instanceof GrammarError ||
                    (entry instanceof GrammarValue value && value.isCapture());
        }

        private void checkParents(Token<?> token) {
            List<Class<?>> restrictions = token.getParentRestrictions();
            if (restrictions.isEmpty()) {
                return;
            }

            for (int i = frames.size() - 1; i > 0 && i >= frames.size() - token.checkParentDepth(); i--) {
                Token<?> parent = frames.get(i).statement;
                if (restrictions.stream().anyMatch(r -> r.isInstance(parent))) {
                    return;
                }
            }

            throw new LexerException(String.format("'%s' at %s is only allowed inside %s", token, token.getTraceElement(),
                    restrictions.stream().map(Class::getSimpleName).collect(Collectors.joining(" or "))));
        }

        /**
         * Ends the current line. The statements that end with it (a trailing expression, only
         * optional parts left, or a body whose indent dropped) are finished; when more input
         * follows, the tokens of the line become one group, which the parser runs as a line of
         * its own. A statement goes on when the new line starts with one of its optional parts,
         * under a whitespace style at the statement's own indent.
         *
         * @param next The first token of the new line, or null when the input ended
         */
        private void endLine(Token<?> next) {
            boolean moreInput = Objects.nonNull(next);
            if (config.usesWhitespace() && moreInput) {
                checkIndent();
            }

            while (frames.size() > 1 && canFinish(frames.peek()) && (config.usesWhitespace() ?
                    indent < frames.peek().startIndent ||
                            indent == frames.peek().startIndent && !(moreInput && expects(frames.peek().statement, next)) :
                    restOptional(frames.peek().statement) && !(moreInput && expects(frames.peek().statement, next)) ||
                            endsWithExpression(frames.peek()))) {
                finish();
            }

            if (moreInput) {
                wrapLine(frames.peek(), true);
            }
        }

        /**
         * Makes the tokens of the current line one group, so that a failure on it is traced to
         * this line. A label or a token with parser priority alone on its line stays as it is, as
         * the parser looks for it in the list it runs.
         *
         * @param expression Whether another line follows, so the parser runs this line on its own
         */
        private void wrapLine(Frame frame, boolean expression) {
            List<Token<?>> line = frame.context.subList(frame.lineStart, frame.context.size());
            if (line.size() > 1 || (line.size() == 1 && !(line.get(0) instanceof JumpPointToken) && !line.get(0).hasParserPriority())) {
                TokenGroup group = new TokenGroup(line);
                group.setExpression(expression);
                group.setTraceElement(line.get(0).getTraceElement());
                line.clear();
                frame.context.add(group);
            }
            frame.lineStart = frame.context.size();
        }

        /**
         * The lines a statement gathered become one group, so that the group the statement fills
         * holds them as a program of its own.
         */
        private void collapseLines(Frame frame) {
            if (frame.context.size() > 1 && frame.context.stream().anyMatch(t -> t instanceof TokenGroup group && group.isExpression())) {
                wrapLine(frame, false);
                if (frame.context.get(frame.context.size() - 1) instanceof TokenGroup last) {
                    last.setExpression(false);
                }
                TokenGroup lines = new TokenGroup(frame.context);
                lines.setTraceElement(frame.context.get(0).getTraceElement());
                frame.context.clear();
                frame.context.add(lines);
                frame.lineStart = frame.context.size();
            }
        }

        /**
         * An indent must be a whole number of indent units and at most one unit deeper than the
         * line before. With WHITESPACE_IDENTIFY the first indent fixes the unit.
         */
        private void checkIndent() {
            if (indentUnit == 0 && indent > 0) {
                indentUnit = indent;
            }
            if (indentUnit != 0 && (indent % indentUnit != 0 || indent > lastIndent + indentUnit)) {
                throw new IndentationException(String.format("Unexpected indent of %d at %s:%d (indents are %d wide)",
                        indent, sourceId, lineNumber, indentUnit));
            }
            lastIndent = indent;
        }

        /**
         * Ends the innermost statement: a trailing expression takes the tokens left, the statement
         * is cleaned and handed to the enclosing statement or the program.
         */
        private void finish() {
            Frame frame = frames.pop();
            Token<?> statement = frame.statement;

            if (!frame.context.isEmpty()) {
                collapseLines(frame);
                Token<?> active = statement.getActiveToken(true, false, true);
                TokenGroup found = Objects.isNull(active) ? null : statement.findTokenGroup(active.getUID());
                if (active instanceof GrammarExpression && Objects.nonNull(found)) {
                    found.getTokens().add(new TokenGroup(frame.context));
                    frame.context.clear();
                }
            }

            statement.clean(true);
            Frame parent = frames.peek();
            parent.context.add(statement);
            parent.context.addAll(frame.context);
            parent.context.addAll(frame.evaluated);
        }

        /**
         * Whether the statement may end here: it is complete, or only optional entries are left (a
         * group that has begun must be complete), or an expression that only optional entries follow
         * holds tokens.
         */
        private boolean canFinish(Frame frame) {
            return isDone(frame.statement) || restOptional(frame.statement) || endsWithExpression(frame);
        }

        private boolean isDone(Token<?> statement) {
            List<Token<?>> entries = statement.getPatternTokens();
            int position = statement.getTokenPosition();
            return statement.isComplete() ||
                    (position == entries.size() - 1 && entries.get(position) instanceof GrammarGroup group &&
                            !group.isOptional() && group.isComplete());
        }

        private boolean restOptional(Token<?> statement) {
            List<Token<?>> entries = statement.getPatternTokens();
            int position = statement.getTokenPosition();
            return entries.subList(Math.min(position, entries.size()), entries.size()).stream()
                    .allMatch(e -> e instanceof GrammarGroup && e.getTokenPosition() > 0 ? e.isComplete() :
                            ((GrammarToken<?>) e).isOptional());
        }

        private boolean endsWithExpression(Frame frame) {
            return endsWithExpression(frame.statement) && !frame.context.isEmpty();
        }

        /**
         * Whether the active entry, or the active entry of the group that has begun there, is an
         * expression that only optional entries follow.
         */
        private boolean endsWithExpression(Token<?> token) {
            List<Token<?>> entries = token.getPatternTokens();
            int position = token.getTokenPosition();
            Token<?> active = position < entries.size() ? entries.get(position) : null;
            return (active instanceof GrammarExpression || active instanceof GrammarGroup && active.getTokenPosition() > 0 &&
                    endsWithExpression(active)) && entries.subList(position + 1, entries.size()).stream()
                    .allMatch(e -> ((GrammarToken<?>) e).isOptional());
        }

        private boolean expects(Token<?> statement, Token<?> token) {
            return Objects.nonNull(token.getValue()) && statement.isNextToken(config, token);
        }

        private List<Token<?>> grammarHandlers() {
            return config.getTokenHandlers().stream()
                    .filter(h -> h.getPatternType() == PatternType.GRAMMAR)
                    .filter(h -> Objects.nonNull(h.getPatternTokens()) && !h.getPatternTokens().isEmpty())
                    .collect(Collectors.toList());
        }

        private List<String> collectLiterals(List<Token<?>> entries) {
            List<String> found = new ArrayList<>();
            for (Token<?> entry : entries) {
                if (entry instanceof GrammarValue value && !value.isCapture()) {
                    found.add(value.getValue());
                } else if (entry instanceof GrammarGroup) {
                    found.addAll(collectLiterals(entry.getPatternTokens()));
                }
            }
            return found;
        }
    }
}
