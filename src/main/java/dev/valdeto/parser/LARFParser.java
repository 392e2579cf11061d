/*
 * Turns a lexed token list into one result for a language described by a LARFConfig. process calls
 * processExpression and then turns the final token into a plain value: error tokens pass through,
 * thrown errors become an "Unhandled" banner, other values go through the configured formatters
 * and are stored under "last". processExpression first runs preProcess, which evaluates every
 * token (priority tokens and instance dependencies first) and handles jumps, exit requests and
 * flagged early returns. It then either collapses operators by the configured notation and applies
 * logic operations, or resolves a small remainder through processOp, which picks a TypeOperation
 * for one binary step. tokenStart and tokenEnd keep a stack of open scoped-token UIDs and report
 * each change with its nesting depth.
 */
package dev.valdeto.parser;

import dev.valdeto.config.DefaultProperty;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.context.ValueEntry;
import dev.valdeto.enums.ExpressionNotationType;
import dev.valdeto.enums.Operands;
import dev.valdeto.enums.ParserFlag;
import dev.valdeto.event.NotificationType;
import dev.valdeto.exception.ExitInterruptException;
import dev.valdeto.exception.LanguageException;
import dev.valdeto.exception.ParserException;
import dev.valdeto.model.ExpressionResult;
import dev.valdeto.model.JumpPoint;
import dev.valdeto.model.LexerResult;
import dev.valdeto.operations.TypeOperation;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenGroup;
import dev.valdeto.tokens.TokenInstance;
import dev.valdeto.tokens.base.TokenValue;
import dev.valdeto.tokens.errors.ErrorHandler;
import dev.valdeto.tokens.jump.JumpPointToken;
import dev.valdeto.tokens.jump.JumpToken;
import dev.valdeto.tokens.operators.ArithmeticOperator;
import dev.valdeto.tokens.operators.LogicOperator;
import dev.valdeto.tokens.operators.OperatorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Each instance keeps its own scope stack in activeTokens, which tokenStart and tokenEnd change as
 * evaluation proceeds; the inherited config supplies the operator handlers, logic operations,
 * formatters, notation type and the null token used throughout.
 */
public class LARFParser extends Parser {
    /**
     * Context key under which formatResult stores the most recent result that no formatter
     * claimed.
     */
    public static final String LAST_EXPRESSION_RESULT = "last";
    
    /**
     * UIDs of the scoped tokens now open, innermost on top; the same UID can appear more than once
     * when a token nests inside itself, and countDepth counts those repeats.
     */
    private Stack<String> activeTokens = new Stack<>();

    public LARFParser(LARFConfig config) {
        super(config);
    }

    /**
     * The expression is evaluated, then the resulting token becomes the returned value. If that
     * value's string form names an object in the context, the context object is returned in its
     * place, so a bare variable name yields its stored object. An ExitInterruptException prints a
     * message and yields an empty ExpressionResult instead of propagating.
     */
    @Override
    public ExpressionResult<?> process(LexerResult<Token<?>> expression, LARFContext context) {
        try {
            // processExpression may return null; the Optional lets a null result be formatted as
            // an empty string instead of failing.
            Optional<Token<?>> result = Optional.ofNullable(processExpression(expression.getResult(), context));

            // Error tokens skip formatResult so they keep their token type for the isThrown check
            // on the next line; any other token has its value unwrapped and formatted.
            Object normalised = result.isPresent() && result.get() instanceof ErrorHandler ? result.get() : formatResult(result.isPresent() ? result.get().getValue() : "", context);
            // Only errors marked as thrown become text; each "====" separator line in their string
            // form is widened to a longer rule and the result is padded with blank lines.
            normalised = normalised instanceof ErrorHandler && ((Token<?>) normalised).isThrown() ? String.format("\n\nUnhandled %s\n\n", normalised.toString().replace("====\n", "==============\n")) : normalised;
            return ExpressionResult.builder().result(Objects.isNull(normalised) ? normalised :
                                                     Optional.ofNullable(context.getContextObject(normalised.toString())).orElse(normalised))
                                             .build();
        } catch (ExitInterruptException ex) {
            // Raised from preProcess when any token result carries ParserFlag.EXIT.
            System.out.println("Program Terminated: Exit interrupt occurred.");
        }
        return new ExpressionResult<>();
    }

    /**
     * The outcome is one token: a value, a flagged control token, or an error token. Language
     * errors and other runtime exceptions are both turned into error tokens here instead of being
     * thrown to the caller.
     */
    @Override
    public Token<?> processExpression(List<Token<?>> expression, LARFContext context) {
        // The source text is captured before evaluation, because values is changed in place later
        // and the error mapper should quote the expression as written.
        String textExpression = mapTextExpression(expression);
        try {
            if(config.isDebugMode()) System.out.println("Executing: \n" + expression.stream().map(t -> " - " + t.toString().concat("\n")).collect(Collectors.joining()));
            // values can differ in length from expression after a jump, a flagged early return, or
            // a single TokenGroup being expanded. The next test tidies, then strips, and takes the
            // operator route only when more than three calculable values remain: "a + b" leaves
            // three and goes to the else branch, while "a + b * c" leaves five.
            List<Token<?>> values = preProcess(expression, context);


            // Now find the operator, using our map of collected values
            if(stripExpressionsFromValues(expression, tidyCalcValues(values)).size() > 3) {
                // Collapsing operators needs at least one registered operator handler.
                if(config.getOperatorHandlers().isEmpty())
                    throw new ParserException("No handlers has been configured to define operators. Please ensure there exists at least one non LogicOperator implementation added.");
                
                // Group the list by its operands, and replace infix
                if(config.getNotationType() == ExpressionNotationType.INFIX) {
                    // Single-operand operators are folded first, so the binary passes below always
                    // find an operand on both sides.
                    preScanReplaceCalc(context, values);
                    // Handlers run in getHandlerOrder order, and each handler's groups run in
                    // array order with a left-to-right scan, so earlier groups bind tighter. With
                    // groups [["*","/"],["+","-"]], "1 + 2 * 3" first becomes "1 + 6" and then
                    // "7".
                    config.getOperatorHandlers().stream().sorted(Comparator.comparing(OperatorHandler::getHandlerOrder))
                            .forEach(handler -> {
                                // Logic operators are not collapsed here; they stay in values for
                                // the logic operations applied after this block.
                                if (handler instanceof LogicOperator) return;
                                if(handler.getOperatorOrder().length == 0 || handler.getOperatorOrder()[0].length == 0)
                                    throw new ParserException(String.format("Operator handler %s has not defined an operator order!", handler.getClass().getSimpleName()));

                                // The joined string is built once per group from values as they
                                // stand before that group starts, and it is used only in the error
                                // message.
                                Arrays.stream(handler.getOperatorOrder())
                                        .forEach(ops -> replaceCalcsInfix(context, Arrays.asList(ops), values, values.stream().map(Object::toString).collect(Collectors.joining(" "))));

                            });
                } else if(config.getNotationType() == ExpressionNotationType.POSTFIX) {
                    replaceCalcsPostfix(context, values, expression.get(0));
                } else if(config.getNotationType() == ExpressionNotationType.PREFIX) {
                    replaceCalcsPrefix(context, values);
                }

                // Gather all applicable logic operations
                config.getLogicOperations().stream().filter(lo -> lo.meetsCriteria(values)).forEach(lo -> lo.apply(config, context, values));

                // More than one value after collapsing means something was not reduced; the
                // warning is printed and the last non-null value is used.
                if(values.size() != 1)
                    System.out.printf("WARNING: Expected clear return result but found none (%s). Returning last valid suspected value%n", values.stream().map(Object::toString).collect(Collectors.joining(" ")));
                return values.size() == 1 ?  values.get(0) : lastValidValue(values);
            } else {
                /*
                Too few values for operator handling, so resolve what remains
                Note: Logic operations can still collapse to one token
                 */
                if (values.isEmpty()) return config.getNullToken();
                // A single flagged token, such as a jump or return token handed back by
                // preProcess, is passed up unchanged.
                if (values.size() == 1 && !values.get(0).getParserFlags().isEmpty()) return values.get(0);

                // Not enough values to calculate, but we can still perform logic operations
                config.getLogicOperations().stream().filter(lo -> lo.meetsCriteria(values)).forEach(lo -> lo.apply(config, context, values));
                // If every non-expression position resolved to null, nothing is left to compute.
                // The single remaining value is returned, or the context's "result" object wrapped
                // in a TokenValue, or the null token.
                if(areExpressions(expression, values))  // terminator check in case pre-evaluations were collapsed by logic op
                    return values.size() == 1 ? values.get(0) : (context.getContextObject("result") != null ? new TokenValue(context.getContextObject("result")) : config.getNullToken());

                // Here stripping happens before tidying, the reverse of the size test above, so
                // expression-source positions are removed while indexes still line up.
                List<Token<?>> calcValues = stripExpressionsFromValues(expression, values);
                calcValues = tidyCalcValues(calcValues);

                Token<?> result;
                switch(calcValues.size()) {
                    case 0 -> result = config.getNullToken();
                    case 1 -> {
                        if(calcValues.get(0).equals(expression.get(0)) && Objects.isNull(calcValues.get(0).getValue()))
                            return calcValues.get(0); /* Note: Untidied single value resolved from values list above      */
                        if(calcValues.get(0) instanceof TokenInstance)
                            return calcValues.get(0); /* Section not evaluated, so return the instance                  */
                        // resolveSingle is true, so a reference that exists in the context but
                        // holds null yields the null token instead of the reference token itself.
                        result = resolveTokenValue(context, calcValues.get(0), true);
                    }
                    // Two values go to processOp as a one-sided operation; getOpTokenPositions
                    // supplies the null token for the missing operand.
                    default -> /* Evaluate the result by using the more appropriate token lambda         */ result = processOp(calcValues, context);
                }

                if(config.isDebugMode()) System.out.println(" -> ".concat(result.toString()));
                return result;
            }
        } catch(LanguageException ex) {
            // LanguageException carries its own error token, which becomes the result instead of
            // propagating.
            return ex.getError();
        } catch(RuntimeException ex) {
            // Any other runtime failure is mapped to an error token with the original text and the
            // trace element of the first source token.
            return config.getJVMErrorMapper().mapError(textExpression, config, context, Collections.singletonList(expression.get(0).getTraceElement()), ex);
        }
    }

    /**
     * Scans from the end and returns the last token not equal to the null token; for [x, null]
     * that is x, and an all-null or empty list gives the null token.
     */
    private Token<?> lastValidValue(List<Token<?>> tokens) {
        for(int i = tokens.size()-1; i > -1; i--)
            if(!tokens.get(i).equals(config.getNullToken()))
                return tokens.get(i);
        return config.getNullToken();
    }
    
    /**
     * Counts case-insensitive matches of id on a copy, so activeTokens is left unchanged; for a
     * stack [A, B, a] and id "A" the depth is 2.
     */
    private int countDepth(String id) {
        int result = 0;
        Stack<String> stackCopy = new Stack<>();
        stackCopy.addAll(activeTokens);
        
        while(!stackCopy.isEmpty()) {
            String next = stackCopy.pop();
            if(next.equalsIgnoreCase(id)) result++;
        }
        return result;
     }
    
    /**
     * Only scoped, non-expression tokens whose group list is null or non-empty are tracked.
     * tokenEnd applies the same filter, so each tracked start must be paired with an end to keep
     * the stack balanced.
     */
    public void tokenStart(Token<?> token) {
        if(!token.isScoped() || token.isExpression() || (token.getTokenGroups() != null && token.getTokenGroups().isEmpty()))
            return;
        
        activeTokens.push(token.getUID());

        // The depth includes the entry just pushed, so the first open instance of a UID reports
        // depth 1.
        int depth = countDepth(activeTokens.peek());
        String tokenId = activeTokens.isEmpty() ? "null" : activeTokens.peek();
        String activeToken = String.format("%s:%d", tokenId, depth);
        notifyAll(tokenId, token, depth, NotificationType.ADDITION);
        if(config.isDebugMode()) System.out.println(String.format("Started: %s (%s)", token, activeToken));
    }

    public void tokenEnd(Token<?> token) {
        tokenEnd(token, true);
    }
    
    /**
     * Pops the top entry whichever token is passed, which relies on calls being strictly nested;
     * peek needs a matching tokenStart to have pushed an entry first. Depth is read before the
     * pop, so it equals the depth reported when the scope started.
     */
    public void tokenEnd(Token<?> token, boolean cleanUp) {
        if(!token.isScoped() || token.isExpression() || (token.getTokenGroups() != null && token.getTokenGroups().isEmpty()))
            return;
        
        int depth = countDepth(activeTokens.peek());
        String toRemoveId = activeTokens.isEmpty() ? "null" : activeTokens.peek();
        String tokenToRemove = String.format("%s:%d", toRemoveId, depth);
        activeTokens.pop();
        // The fallback is the scope now on top, or "null" with depth 0 when no scope remains open.
        int fallbackDepth = activeTokens.isEmpty()? 0 : countDepth(activeTokens.peek());
        String fallbackId = activeTokens.isEmpty() ? "null"  : activeTokens.peek();
        String fallbackToken = String.format("%s:%d", fallbackId, fallbackDepth);

        // cleanUp is passed through to notifyAll with the removed scope and the one that becomes
        // current; the single-argument tokenEnd always passes true.
        notifyAll(toRemoveId, token, depth, NotificationType.REMOVAL, fallbackId, fallbackDepth, cleanUp);
        if(config.isDebugMode()) System.out.println(String.format("Finished: %s (%s), reverted to %s", token, tokenToRemove, fallbackToken));
    }

    /**
     * Values are read at the same indexes as expression. A forward jump leaves the values list
     * shorter than expression, so only its first values.size() positions are compared. Returns
     * true when every non-expression position compared resolved to the null token.
     */
    private boolean areExpressions(List<Token<?>> expression, List<Token<?>> values) {
        // The null check uses isInstance on the null token's class, so subclasses of that class
        // also count as null.
        for(int i = 0; i < Math.min(expression.size(), values.size()); i++)
            if(!expression.get(i).isExpression() && !config.getNullToken().getClass().isInstance(values.get(i)))
                return false;
        return true;
    }
    /**
     * When the lengths match, values are filtered by position, dropping those whose source token
     * is an expression. When they differ the positions no longer line up: a single flagged value
     * is returned alone, and otherwise every value is kept.
     */
    private List<Token<?>> stripExpressionsFromValues(List<Token<?>> expression, List<Token<?>> values) {
        List<Token<?>> resultValues = new ArrayList<>();
        // Handle edge case of logic ops & preflags breaking up index mapping
        if(expression.size() != values.size()) {
            List<Token<?>> result = values.stream().filter(t -> !t.getParserFlags().isEmpty()).collect(Collectors.toList());
            if(result.size() == 1) return result;
            return values;
        }
        // Return only values whose source tokens are not expressions
        for (int i = 0; i < values.size(); i++) {
            if (!expression.get(i).isExpression())
                resultValues.add(values.get(i));
        }
        return resultValues;
    }
    /**
     * When at most one value is non-null, the nulls are dropped, so [null, x, null] becomes [x]
     * and [null, null] becomes []. With two or more non-null values the list is returned
     * untouched, nulls included, so operator positions stay intact.
     */
    private List<Token<?>> tidyCalcValues(List<Token<?>> expression) {
        List<Token<?>> nonNulls = expression.stream().filter(t -> !t.getClass().isAssignableFrom(config.getNullToken().getClass())).collect(Collectors.toList());
        return nonNulls.size() > 1 ? expression : nonNulls;
    }

    /**
     * Returns one resolved value list for the token list, or a single-element list when a token
     * ends the pass early through a jump or a flag. A single TokenGroup, such as a bracketed
     * section, is opened so that its inner tokens are evaluated instead.
     */
    private List<Token<?>> preProcess(List<Token<?>> tokens, LARFContext context) {
        // Evaluated token (e.g. TokenGroup from withinside a bracket)
        if(tokens.size() == 1 && tokens.get(0) instanceof TokenGroup)
            tokens = ((TokenGroup)tokens.get(0)).getTokens();

        List<Token<?>> result = new ArrayList<>();
        // Keyed by identity, so two equal but distinct tokens, such as the same literal written
        // twice, keep separate results.
        Map<Token<?>, List<Token<?>>> priorityResults = new IdentityHashMap<>();
        // Type names of TokenInstance entries already evaluated; processInstance uses it to
        // evaluate each dependency only once.
        List<String> processed = new ArrayList<>();
        // Each jump point records its index in tokens; the first pass collects them so a jump
        // later in the list can find a label placed anywhere.
        List<JumpPoint> jumpPoints = new ArrayList<>();

        // First scan: record jump points and process tokens that have parser priority
        for(int i = 0;i < tokens.size();i++)
        {
            if(tokens.get(i) instanceof JumpPointToken)
                jumpPoints.add(new JumpPoint(i, ((JumpPointToken) tokens.get(i)).getLabel()));

            // Priority tokens are evaluated in this pass, before any ordinary token runs.
            if(tokens.get(i).hasParserPriority()) {
                Token<?> current = tokens.get(i);
                if (current instanceof TokenInstance) {
                    // Instances are evaluated with their dependencies first, each once, and their
                    // results are kept by token, not by order.
                    if (!priorityResults.containsKey(current))
                        processInstance((TokenInstance) current, i + 1 >= tokens.size() ? new ArrayList<>() : tokens.subList(i + 1, tokens.size()), processed, priorityResults, context);
                } else {
                    priorityResults.put(current, current.processNoParams(this, context, config));
                }
            }
        }

        // Second pass: each priority token takes the first result it produced.
        for(int i = 0;i < tokens.size();i++)
        {
            Token<?> current = tokens.get(i);
            if(current.hasParserPriority())
                result.add(priorityResults.get(current).get(0));
            else {
                // Ordinary tokens are evaluated in order, and the parser itself is passed in so a
                // token can call back into processExpression.
                List<Token<?>> execResult = current.processNoParams(this, context, config);
                // A null result is rejected; the author note is added to the message only when an
                // author name other than "None set" is configured.
                if(Objects.isNull(execResult))
                    throw new ParserException(String.format("Null result returned when evaluating token %s. Either the token's process(...) method has not been implemented, or an invalid null result was returned.%s", current, config.getAuthorName().equals("None set") ? "" : String.format(" Please notify %s (%s)", config.getAuthorName(), String.join(",", config.getAuthorContact()))));
                // EXIT on any returned token aborts the whole run up to process.
                if(execResult.stream().anyMatch(t -> t.getParserFlags().contains(ParserFlag.EXIT)))
                    throw new ExitInterruptException();
                if(config.isDebugMode()) System.out.println(String.format("Resolved value for token (%s): %s", current, execResult.stream().map(Token::toString).collect(Collectors.joining(", "))));
                // Jump handling runs only when the JUMP_SUPPORT property is enabled; without it a
                // JUMP-flagged token falls through to the flagged-return check below.
                if(config.getProperty(DefaultProperty.JUMP_SUPPORT, Boolean.class)) {
                    Optional<Token<?>> jumpToken = execResult.stream().filter(t -> t.getParserFlags().contains(ParserFlag.JUMP)).findFirst();
                    if(jumpToken.isPresent()) {
                        if(jumpToken.get() instanceof JumpToken) {
                            String label = ((JumpToken)jumpToken.get()).getLabel();
                            // The first jump point with an equal label wins, and Objects.equals
                            // lets two null labels match.
                            Optional<JumpPoint> found = jumpPoints.stream().filter(jp -> Objects.equals(jp.getLabel(), label)).findFirst();
                            if(found.isPresent()) {
                                // Forward jumps are refused only when FORWARD_JUMPING is
                                // explicitly FALSE; a null property value allows them.
                                if(found.get().getTokenPosition() > i && Boolean.FALSE.equals(config.getProperty(DefaultProperty.FORWARD_JUMPING, Boolean.class))) {
                                    throw new ParserException(String.format("Forward jumping is not allowed in %s!", config.getLanguageID()));
                                } else {
                                    // Jump
                                    i = found.get().getTokenPosition();
                                    // i now holds the jump point's index and the loop increment
                                    // moves it one past that, so evaluation resumes after the
                                    // JumpPointToken. Values already added to result are kept, so
                                    // a backward jump appends the repeated tokens' values again.
                                    continue;
                                }
                            }
                            // When no jump point has the label, the jump token is returned as the
                            // only value and this pass ends.
                            return Collections.singletonList(jumpToken.get());
                        } else
                            throw new ParserException(String.format("Token %s invoking a jump, but class does not extend JumpPointToken!", jumpToken.get().getClass().getSimpleName()));
                    }
                }
                // The first token carrying any other flag also ends the pass as the sole value.
                Optional<Token<?>> returnToken = execResult.stream().filter(t -> !t.getParserFlags().isEmpty()).findFirst();
                if(returnToken.isPresent()) return Collections.singletonList(returnToken.get());

                result.addAll(execResult);
            }
        }
        return result;
    }

    /**
     * Depth-first: for each dependency type name not yet processed, the first TokenInstance in
     * unprocessed with that type name is evaluated before current. A dependency with no matching
     * instance is skipped. The result is cached by token and the type name is recorded afterwards.
     */
    private void processInstance(TokenInstance current, List<Token<?>> unprocessed, List<String> processed, Map<Token<?>, List<Token<?>>> priorityResults, LARFContext context) {
        current.getDependencies().stream().filter(d -> !processed.contains(d)).forEach(d ->
            unprocessed.stream().filter(TokenInstance.class::isInstance).map(TokenInstance.class::cast)
            .filter(t -> Objects.equals(t.getTypeName(), d))
            .findFirst().ifPresent(dependency ->
                processInstance(dependency, unprocessed, processed, priorityResults, context)
        ));
        priorityResults.put((Token<?>) current, ((Token<?>) current).processNoParams(this, context, config));
        processed.add(current.getTypeName());
    }
    
    /**
     * Evaluates one operation of two or three values. Operand positions come from the notation,
     * operands are resolved through the context, and the first TypeOperation whose canHandle
     * accepts them does the work. Failures become error tokens through the JVM error mapper.
     */
    private Token<?> processOp(List<Token<?>> values, LARFContext context) {
        String expression = mapTextExpression(values);
        try {
            OpTokenPositions opTokenPositions = getOpTokenPositions(values);
            Token<?> first = opTokenPositions.getFirstPos() == -1 ? config.getNullToken() : values.get(opTokenPositions.getFirstPos());
            // The operator slot must hold an OperatorHandler that is not a LogicOperator.
            if (!(values.get(opTokenPositions.getOperatorPos()) instanceof OperatorHandler) || values.get(opTokenPositions.getOperatorPos()) instanceof LogicOperator)
                throw new ParserException(String.format("Expected operator between two calculation values. Instead found '%s'", values.get(opTokenPositions.getOperatorPos()).getClass().getSimpleName()));
            OperatorHandler<?> operator = (OperatorHandler<?>) values.get(opTokenPositions.getOperatorPos());
            Token<?> second = opTokenPositions.getSecondPos() == -1 ? config.getNullToken() : values.get(opTokenPositions.getSecondPos());

            // Check for variable reference if applicable
            Token<?> finalFirst = resolveTokenValue(context, first);
            Token<?> finalSecond = !(second instanceof TokenInstance) ? resolveTokenValue(context, second) : second; // Leave the TokenInstance as the second arg for inclusion of bool operator

            if(config.isDebugMode()) System.out.print(String.format("[%s %s %s]", first, operator, second));
            // Falls back to the configured default only when no registered operation accepts the
            // resolved operands; the default may itself be null.
            TypeOperation found = config.getTypeOperations().stream().filter(o -> o.canHandle(finalFirst, operator, finalSecond)).findFirst().orElse(config.getDefaultTypeOperation());

            if (Objects.isNull(found)) {
                // Recover types
                if (Objects.nonNull(finalFirst.getPreResolved()) || Objects.nonNull(finalSecond.getPreResolved())) {
                    // Retries with the tokens as they were before variable lookup: if x resolved
                    // to 5 and nothing handles 5, the token for x is tried instead.
                    Token<?> backupFirst = finalFirst.getPreResolved() == null ? finalFirst : finalFirst.getPreResolved();
                    Token<?> backupSecond = finalSecond.getPreResolved() == null ? finalSecond : finalSecond.getPreResolved();
                    found = config.getTypeOperations().stream().filter(o -> o.canHandle(backupFirst, operator, backupSecond)).findFirst().orElse(config.getDefaultTypeOperation());
                }

                if (Objects.isNull(found))
                    throw new ParserException(String.format("No handler for type operation with arguments of type %s and %s found.", finalFirst.getClass().getSimpleName(), finalSecond.getClass().getSimpleName()));
            }
            // Re-map text expression from adjusted values
            expression = mapTextExpression(Arrays.asList(finalFirst, operator, finalSecond), values);
            // expression was just remapped so that an error caught below shows resolved values
            // beside the originals, for example "x(5) + 2" when x resolved to 5.
            return found.processOperation(config, context, finalFirst, operator, finalSecond);
        } catch(RuntimeException ex) {
            // The trace element comes from the first input value, whatever notation put there.
            return config.getJVMErrorMapper().mapError(expression, config, context, Collections.singletonList(values.get(0).getTraceElement()), ex);
        }
    }
    
    /**
     * Joins each token's simple string with single spaces.
     */
    private String mapTextExpression(List<Token<?>> values) {
        return values.stream().map(Token::toSimpleString).collect(Collectors.joining(" "));
    }
    /**
     * Compares position by position: equal values print once (a null value prints as "null"), and
     * differing ones print as "values(preEval)". For preEval [5, +, 2] against values [x, +, 2]
     * this gives "x(5) + 2". When the lengths differ, only values is joined.
     */
    private String mapTextExpression(List<Token<?>> preEval, List<Token<?>> values) {
        if(preEval.size() != values.size()) return values.stream().map(Token::toSimpleString).collect(Collectors.joining(" "));
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < preEval.size(); i++) {
            if(Objects.equals(preEval.get(i).getValue(), values.get(i).getValue())) {
                if(Objects.nonNull(values.get(i).getValue()))
                    sb.append(values.get(i).getValue().toString());
                else
                    sb.append("null");
                if(i < preEval.size()-1)
                    sb.append(" ");

            } else {
                sb.append(String.format("%s(%s)", values.get(i).getValue(), preEval.get(i).getValue()));
                if(i < preEval.size()-1)
                    sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Indexes into a value list for the first operand, the operator and the second operand; -1
     * marks a missing operand that processOp replaces with the null token.
     */
    @Data
    @AllArgsConstructor
    private static class OpTokenPositions {
        private int firstPos;
        private int operatorPos;
        private int secondPos;
    }
    /**
     * For three values: prefix puts the operator at 0 with operands at 1 and 2, infix puts it at 1
     * with 0 and 2, and postfix puts it at 2 with 0 and 1. For two values the notation is ignored:
     * a leading operator gives (-1, 0, 1), and anything else gives (0, 1, -1).
     */
    private OpTokenPositions getOpTokenPositions(List<Token<?>> values)
    {
        int operatorPos = config.getNotationType() == ExpressionNotationType.PREFIX ? 0 : config.getNotationType() == ExpressionNotationType.INFIX ? 1 : 2;
        int firstPos = config.getNotationType() == ExpressionNotationType.PREFIX ? 1 : 0;
        int secondPos = config.getNotationType() == ExpressionNotationType.PREFIX ? 2 : config.getNotationType() == ExpressionNotationType.INFIX ? 2 : 1;
        if(values.size() == 2) {
            if(values.get(0) instanceof OperatorHandler) {
                // treat as 0 + op
                firstPos = -1;
                operatorPos = 0;
                secondPos = 1;
            } else {
                // treat as op + 0
                firstPos = 0;
                operatorPos = 1;
                secondPos = -1;
            }
        }
        return new OpTokenPositions(firstPos, operatorPos, secondPos);
    }

    /**
     * Resolves without resolveSingle, so a reference holding null comes back as the reference
     * token itself.
     */
    private Token<?> resolveTokenValue(LARFContext context, Token<?> token) {
        return resolveTokenValue(context, token, false);
    }
    /**
     * A token with no value but with groups is evaluated as a sub-expression first; if that also
     * yields no value, the original token is returned. A non-null value is then looked up by its
     * string in the context: a Stack yields its top element and a ValueEntry its inner value. The
     * found object is wrapped in a TokenValue unless it is already a token, in which case that
     * same token is renamed and returned.
     */
    private Token<?> resolveTokenValue(LARFContext context, Token<?> token, boolean resolveSingle) {
        if (Objects.isNull(token.getValue()) && !token.getTokenGroups().isEmpty()) {
            Token<?> result = processExpression(Collections.singletonList(token), context);
            if (Objects.isNull(result.getValue()))
                return token;
            token = result;
        }

        if (Objects.isNull(token.getValue()))
            return token;

        Object varValue = context.getContextObject(token.getValue().toString());
        // With resolveSingle, a name the context knows but whose value is null resolves to the
        // null token.
        if(Objects.isNull(varValue) && context.containsRef(token.getValue().toString()) && resolveSingle) {
            return config.getNullToken();
        }

        if (varValue instanceof Stack)
            varValue = ((Stack<?>) varValue).peek();
        if (varValue instanceof ValueEntry)
            varValue = ((ValueEntry) varValue).getValue();

        if (Objects.nonNull(varValue)) {
            Token<?> result = varValue instanceof Token ? (Token<?>) varValue : new TokenValue(varValue);
            result.setName(token.getValue().toString());
            result.setPreResolved(token);
            return result;
        }

        return token;
    }
    
    /**
     * Scans left to right for tokens whose value string is in ops and folds each operator with its
     * two neighbours in place, which makes same-group operators left-associative. For [1, *, 2, *,
     * 3] with ops ["*"], the first match leaves [2, *, 3] and the second leaves [6].
     */
    private void replaceCalcsInfix(LARFContext context, List<String> ops, List<Token<?>> values, String op) {
        for (int i = 0; i < values.size(); i++) {
            if (!Objects.isNull(values.get(i).getValue()) && ops.contains(values.get(i).getValue().toString())) {
                printValues(values);
                // There is a point in the expression when the operator found in our list, and a previous value is expected
                if(i == values.size() - 1 || i == 0)
                    throw new ParserException("Error calculating op with hanging operator: " + values.stream().map(Object::toString).collect(Collectors.joining(" ")));
                Token<?> first = values.get(i-1);
                if (!(values.get(i) instanceof OperatorHandler) || values.get(i) instanceof LogicOperator)
                    throw new ParserException(String.format("Expected operator between two calculation values in '%s'. Instead found '%s'", op, values.get(i).getClass().getSimpleName()));
                OperatorHandler<?> operator = (OperatorHandler<?>) values.get(i);
                Token<?> second = values.get(i+1);
                if(config.isDebugMode()) System.out.print(" >> ");
                Token<?> result = processOp(Arrays.asList(first, operator, second), context);
                // An error result replaces the whole list with the error token and stops this
                // group.
                if(isError(values, result)) return;
                for (int j = 0; j < 3; j++)   // previous, current and next items make up the calculation
                    values.remove(i-1);
                // After i-- and the loop increment, the scan continues at the element just after
                // the new result, which is the next possible operator.
                i--; // our focus has been shifted backwards if there are further operations
                values.add(i, result);
                if(config.isDebugMode())System.out.println(" -> " + result.toString());
                if(values.size() == 1 ) return;
            }
        }
    }

    /**
     * Folds single-operand operators before the binary passes. An operator taking LEFT_HAND_SIDE,
     * with an operand before it and either the end or another operator after it, becomes [a, op,
     * null]. One taking RIGHT_HAND_SIDE, with an operand after it and either the start or an
     * operator before it, becomes [null, op, b]. The left case is checked first.
     */
    private void preScanReplaceCalc(LARFContext context, List<Token<?>> values) {
        // Check for single operands
        for(int i = 0; i < values.size(); i++) {
            if(values.get(i) instanceof OperatorHandler && !(values.get(i) instanceof LogicOperator)) {
                OperatorHandler<?> operator = (OperatorHandler<?>)values.get(i);
                if (operator.getOpOperands().contains(Operands.LEFT_HAND_SIDE)
                        && i >= 1 && !(values.get(i - 1) instanceof OperatorHandler) && !(values.get(i - 1) instanceof LogicOperator)
                        && (i == values.size() - 1 || values.get(i + 1) instanceof OperatorHandler || values.get(i + 1) instanceof LogicOperator)) {
                    // There is a point in the expression when the operator found in our list, and a previous value is expected
                    Token<?> result = processOp(Arrays.asList(values.get(i - 1), operator, config.getNullToken()), context);
                    if (isError(values, result)) return;
                    // For [x, op, +, y] with op taking LEFT_HAND_SIDE, the result leaves [result,
                    // +, y], and the loop resumes after the result.
                    for (int j = 0; j < 2; j++)   // previous and current items need removing and replacing
                        values.remove(i - 1);
                    i--; // our focus has been shifted backwards if there are further operations
                    values.add(i, result);
                } else if (operator.getOpOperands().contains(Operands.RIGHT_HAND_SIDE)
                        && i < values.size()-1 && !(values.get(i + 1) instanceof OperatorHandler) && !(values.get(i + 1) instanceof LogicOperator) 
                        && (i == 0 || values.get(i-1) instanceof OperatorHandler || values.get(i-1) instanceof LogicOperator)) {

                    // In the right-hand case the result sits at i and the loop moves to i + 1, so
                    // i is not stepped back.
                    Token<?> result = processOp(Arrays.asList(config.getNullToken(), operator, values.get(i+1)), context);
                    if(isError(values, result)) return;
                    for(int j = 0; j < 2; j++)   // current and next items need removing and replacing
                        values.remove(i);
                    values.add(i, result);
                }
            }
        }
    }

    /**
     * Returns true when result is an error token; the list is then cleared and holds only that
     * error, so callers stop further work.
     */
    private boolean isError(List<Token<?>> values, Token<?> result) {
        if(!(result instanceof ErrorHandler)) return false;
        values.clear();
        values.add(0, result);
        return true;
    }

    /**
     * On an operator at i, the two preceding values are its operands. They and the operator are
     * replaced by the result at i - 2, and the loop continues just after it. For [1, 2, +, 3, *]
     * the first step leaves [3, 3, *] and the second leaves [9].
     */
    private void replaceCalcsPostfix(LARFContext context, List<Token<?>> values, Token<?> leftSide) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) instanceof OperatorHandler) {
                printValues(values);
                if(values.get(i) instanceof LogicOperator)
                    throw new ParserException("Unexpected logic operator found between two non-condition values");
                // An arithmetic operator is accepted as is any token type that enables the detection of an operator
                if (i < 2)
                    throw new ParserException(String.format("Found operator %s, but expected 2 preceding values (postfix notation enabled)", values.get(i).getValue()));
                Token<?> first = values.get(i-2);
                Token<?> second = values.get(i);

                if(config.isDebugMode())System.out.print(" >> ");
                Token<?> result = processOp(Arrays.asList(first, values.get(i-1), second), context);
                if(isError(values, result)) return;
                for (int j = 0; j < 3; j++)   // two preceding items and the operator make up the calculation
                    values.remove(i-2);
                i -= 2; // our focus has been shifted backwards 2 spaces
                values.add(i, result);
                if(config.isDebugMode())System.out.println(" -> " + result.toString());
                if(values.size() == 1 ) return;
            }
        }
    }
    /**
     * Scans from the right for ArithmeticOperator tokens only, each needing two following values.
     * The three are replaced by the result at i, so inner operations fold before outer ones. For
     * [+, 1, *, 2, 3] the first step leaves [+, 1, 6] and the next leaves [7].
     */
    private void replaceCalcsPrefix(LARFContext context, List<Token<?>> values) {
        for (int i = values.size()-1; i > -1; i--) {
            if (values.get(i) instanceof ArithmeticOperator) {
                printValues(values);
                if(values.get(i) instanceof LogicOperator)
                    throw new ParserException("Unexpected logic operator found between two non-condition values");
                // An arithmetic operator is accepted as is any token type that enables the detection of an operator
                if (values.size()-1 < i+2)
                    throw new ParserException(String.format("Found arithmetic operator %s, but expected 2 following values (postfix notation enabled)", values.get(i).getValue()));
                Token<?> first = values.get(i);
                Token<?> second = values.get(i+2);

                if(config.isDebugMode())System.out.print(" >> ");
                Token<?> result = processOp(Arrays.asList(first, values.get(i+1), second), context);
                if(isError(values, result)) return;
                for (int j = 0; j < 3; j++)   // the operator and two following items make up the calculation
                    values.remove(i);
                values.add(i, result);
                if(config.isDebugMode())System.out.println(" -> " + result.toString());
                if(values.size() == 1 ) return;
            }
        }
    }

    /**
     * Debug output only: the non-null values, in parentheses and on the same line.
     */
    private void printValues(List<Token<?>> values) {
        if(config.isDebugMode())System.out.print(String.format("(%s)", values.stream().map(Token::getValue).filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(" "))));
    }

    /**
     * Error tokens are returned as found. The first formatter that both matches and returns a
     * present Optional decides the value, and a formatted value is not stored under "last".
     * Otherwise the raw value is stored under LAST_EXPRESSION_RESULT as a TokenValue and returned.
     */
    private Object formatResult(Object suspect, LARFContext context) {
        Object object = rootUnwrap(suspect);
        if(object instanceof ErrorHandler) return object;

        Optional<?> result = config.getParserFormatters().stream().filter(f -> f.isMatch(object))
                // Some formatters may not support a specific entity of a valid type
                .map(f -> (Optional<?>)f.format(object)).filter(Optional::isPresent).map(Optional::get).findFirst();
        if(result.isPresent())
            return result.get();

        // No matching formatter, so store and return the raw value
        if(object instanceof Token) {
            Object unwrapped = ((Token<?>)object).getValue();
            context.set(LAST_EXPRESSION_RESULT, new TokenValue(unwrapped));
            return unwrapped;
        }
        // No match, so return the unchanged object
        context.set(LAST_EXPRESSION_RESULT, new TokenValue(object), new ArrayList<>());
        return object;
    }

    /**
     * Follows getValue through nested tokens until a non-token is reached, so a token whose value
     * is another token holding 5 unwraps to 5. It stops at an error token so that the error keeps
     * its type.
     */
    private Object rootUnwrap(Object object) {
        while(object instanceof Token) {
            if(object instanceof ErrorHandler)
                return object;
            object = ((Token<?>)object).getValue();
        } return object;
    }
}
