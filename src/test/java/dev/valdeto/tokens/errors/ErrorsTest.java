/*
 * Covers how failures during evaluation become language error tokens: arithmetic failures and
 * their trace text, errors raised by tokens, checked errors a token must declare, failures no
 * handler maps, and Java exceptions mapped to resource and type error names. ErrorConfig extends
 * CalcConfig with test tokens, each matched as a whole word, and adds ScriptErrors after
 * CalcConfig's handlers. ClassToken.DECLARED is static and shared, so the test reading it clears
 * it first.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.config.DefaultProperty;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.LanguageTyped;
import dev.valdeto.enums.PatternType;
import dev.valdeto.enums.VariableType;
import dev.valdeto.error.NativeError;
import dev.valdeto.error.ResourceError;
import dev.valdeto.error.TypeError;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.example.CalcConfig;
import dev.valdeto.exception.LanguageException;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.processor.LARFProcessor;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenInstance;
import dev.valdeto.tokens.TokenParameters;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ErrorsTest {

    /**
     * Maps the language names Error and CheckedError to unchecked and checked native errors; the
     * tests expect a processor built with this handler to put an ErrorInstance for CheckedError
     * into its context.
     */
    public static class ScriptErrors extends NativeErrorHandler {
        public ScriptErrors() {
            // Defaults the value to Error, the name the tests expect on the token raised by fail.
            this("Error");
        }

        public ScriptErrors(String value) {
            super(value);
        }

        @Override
        public void initErrorHandlers() {
            addErrorMapping("Error", NativeError.UNCHECKED);
            addErrorMapping("CheckedError", NativeError.CHECKED);
        }
    }

    /**
     * A regex token with the boilerplate of the tests' tokens.
     */
    abstract static class WordToken extends Token<String> {
        WordToken(String value) {
            super("Word", value);
        }

        @Override
        public PatternType getPatternType() {
            return PatternType.REGEX;
        }

        @Override
        public String getPattern() {
            // The word is anchored at the start and closed by a word boundary, so "fail" does not
            // match inside "failed"; the value goes into the regex as is, not escaped.
            return "^" + getValue() + "\\b";
        }

        @Override
        public Optional<String> getGuidance(String match, List<Integer> guess) {
            return Optional.empty();
        }
    }

    /**
     * "fail" raises the language's own error.
     */
    static class FailToken extends WordToken {
        FailToken() {
            super("fail");
        }

        @Override
        public Token<String> createToken(String capture) {
            return new FailToken();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // The exception carries this token's trace element; the test expects the result to be
            // a ScriptErrors token whose text starts "Error: failed on purpose".
            throw new LanguageException(context, "failed on purpose", List.of(getTraceElement()));
        }
    }

    /**
     * "risky" and "declared" call a function whose body throws an error that depends on
     * CheckedError; only "declared" says it throws CheckedError.
     */
    static class RiskyToken extends WordToken implements TokenParameters {
        RiskyToken(String value) {
            super(value);
        }

        @Override
        public Token<String> createToken(String capture) {
            return new RiskyToken(capture);
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // Delegates through TokenParameters with an empty argument list; AnswerToken
            // overriding only the four-argument process and yielding 42 shows that method produces
            // the result.
            return processWithParams(this, parser, context, config, new ArrayList<>());
        }

        @Override
        public List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config, List<Token<?>> params) {
            // An IOError marked as thrown, whose dependency on CheckedError makes it a checked
            // error the producing token must declare.
            ErrorInstance thrown = new ErrorInstance("IOError") {
                @Override
                public List<String> getDependencies() {
                    return List.of("CheckedError");
                }
            };
            thrown.setThrown(true);
            return Collections.singletonList(thrown);
        }

        @Override
        public String getNameIdentifier() {
            // This name appears in the refusal message, e.g. "thrown on by Word risky()".
            return getValue() + "()";
        }

        @Override
        public List<ErrorToken> getThrowsToken() {
            // risky declares nothing, so its IOError is refused as an unhandled Error; declared
            // returns a throws token naming CheckedError, and its IOError passes through as the
            // result.
            if (getValue().equals("risky")) {
                return List.of();
            }
            return List.of(new ErrorToken("throws", ErrorAction.THROWS) {
                @Override
                public List<ErrorHandler<?>> getErrorHandlers() {
                    return List.of();
                }

                @Override
                public List<String> getErrorTypes() {
                    return List.of("CheckedError");
                }

                @Override
                public PatternType getPatternType() {
                    // Only the THROWS action and getErrorTypes matter here; this token is built
                    // directly, never lexed, so its pattern and factory members return null.
                    return null;
                }

                @Override
                public String getPattern() {
                    return null;
                }

                @Override
                public Optional<String> getGuidance(String match, List<Integer> guess) {
                    return Optional.empty();
                }

                @Override
                public Token<Void> createToken(String capture) {
                    return null;
                }

                @Override
                protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
                    return Collections.singletonList(this);
                }
            });
        }
    }

    /**
     * "answer" gives 42 and leaves its throws list null.
     */
    static class AnswerToken extends RiskyToken {
        AnswerToken() {
            super("answer");
        }

        @Override
        public Token<String> createToken(String capture) {
            return new AnswerToken();
        }

        @Override
        public List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config, List<Token<?>> params) {
            return Collections.singletonList(new CalcConfig.NumberToken(42));
        }

        @Override
        public List<ErrorToken> getThrowsToken() {
            // null, unlike an empty list, is expected to let the 42 through without the
            // checked-error check.
            return null;
        }
    }

    /**
     * "share" divides the variable pot by the variable heads.
     */
    static class ShareToken extends WordToken {
        ShareToken() {
            super("share");
        }

        @Override
        public Token<String> createToken(String capture) {
            return new ShareToken();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // Both variables must be set beforehand; with heads at 0 the integer division throws,
            // which the tests expect reported on the line holding share.
            int pot = ((Token<?>) context.getContextObject("pot")).getValue(Integer.class);
            int heads = ((Token<?>) context.getContextObject("heads")).getValue(Integer.class);
            return Collections.singletonList(new CalcConfig.NumberToken(pot / heads));
        }
    }

    /**
     * "class NAME" or "class NAME : DEPENDENCY" declares a type, before the rest of the program
     * runs; it notes whether its dependency was declared before it.
     */
    static class ClassToken extends WordToken implements TokenInstance {
        static final List<String> DECLARED = new ArrayList<>();

        ClassToken(String value) {
            super(value);
        }

        @Override
        public String getPattern() {
            // Captures the name with an optional colon and dependency, e.g. "class A : B" captures
            // "A : B".
            return "^class\\s+(\\w+(?:\\s*:\\s*\\w+)?)";
        }

        @Override
        public Token<String> createToken(String capture) {
            // Spaces are removed so the value reads "A:B", which getTypeName and getDependencies
            // split at the colon.
            return new ClassToken(capture.replace(" ", ""));
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // A dependency counts as declared once its name is bound in the context; with no
            // dependencies allMatch is true.
            boolean ready = getDependencies().stream().allMatch(d -> context.getContextObject(d) != null);
            DECLARED.add(getTypeName() + (ready ? "" : " too early"));
            // Binding the type under its name is how a later class finds it as a dependency.
            context.set(getTypeName(), this, VariableType.PROTOTYPE);
            return Collections.singletonList(config.getNullToken());
        }

        @Override
        public boolean hasParserPriority() {
            // The tests expect priority tokens to run before the rest of the program, and a class
            // after the class it depends on: "class A : B" then "class B" records B then A,
            // neither too early.
            return true;
        }

        @Override
        public List<Token<?>> process(Token<?> source, LARFParser parser, LARFContext context, LARFConfig config, String target, List<Token<?>> params) {
            return Collections.singletonList(this);
        }

        @Override
        public Token<?> createInstance(LARFParser parser, LARFContext context, LARFConfig config) {
            return this;
        }

        @Override
        public String getTypeName() {
            // For "A:B" gives A; for a value without a colon, such as the registered "class", the
            // whole value.
            return getValue().split(":")[0];
        }

        @Override
        public List<String> getDependencies() {
            // The pattern allows at most one dependency, so only the part after the colon is read:
            // "A:B" gives [B].
            return getValue().contains(":") ? List.of(getValue().split(":")[1]) : List.of();
        }

        @Override
        public dev.valdeto.tokens.TokenGroup getBodyGroup() {
            // A fresh empty group on each call; these classes have no body or parameters.
            return new dev.valdeto.tokens.TokenGroup();
        }

        @Override
        public dev.valdeto.tokens.TokenGroup getParameterGroup() {
            return new dev.valdeto.tokens.TokenGroup();
        }
    }

    /**
     * Maps FileNotFound and ParseError to resource errors; the handler's own value does not pick
     * the result, since the test sees a ParseException mapped to ParseError by a handler built
     * with FileNotFound.
     */
    public static class ResourceErrors extends ResourceErrorHandler {
        public ResourceErrors(String value) {
            super(value);
        }

        @Override
        public void initErrorHandlers() {
            addErrorMapping("FileNotFound", ResourceError.FILE_NOT_FOUND);
            addErrorMapping("ParseError", ResourceError.PARSE_EXCEPTION);
        }
    }

    public static class TypeErrors extends TypeErrorHandler {
        public TypeErrors(String value) {
            super(value);
        }

        @Override
        public void initErrorHandlers() {
            addErrorMapping("TypeNotFound", TypeError.TYPE_NOT_FOUND);
        }
    }

    /**
     * "broken" fails in a way no error handler maps.
     */
    static class BrokenToken extends WordToken {
        BrokenToken() {
            super("broken");
        }

        @Override
        public Token<String> createToken(String capture) {
            return new BrokenToken();
        }

        @Override
        protected List<Token<?>> process(LARFParser parser, LARFContext context, LARFConfig config) {
            // No handler maps IllegalStateException, so the tests expect it to leave process
            // unchanged.
            throw new IllegalStateException("broken token");
        }
    }

    static class ErrorConfig extends CalcConfig {
        @Override
        protected void initTokenHandlers() {
            // The test tokens are added before CalcConfig's handlers and ScriptErrors after them.
            addTokenHandler(new FailToken());
            addTokenHandler(new BrokenToken());
            addTokenHandler(new RiskyToken("risky"));
            addTokenHandler(new RiskyToken("declared"));
            addTokenHandler(new AnswerToken());
            addTokenHandler(new ShareToken());
            addTokenHandler(new ClassToken("class"));
            super.initTokenHandlers();
            addTokenHandler(new ScriptErrors());
        }
    }

    @Test
    void failuresBecomeLanguageErrors() {
        String error = new LARFProcessor(new CalcConfig()).process("x = 2\ny = x + 1\n1 / 0\nz = 3").getValue().toString();
        // The division is on the third line; with default settings the message names the operation
        // and the language trace but no JVM trace.
        assertTrue(error.startsWith("\n\nUnhandled ArithmeticError: / by zero \n"), error);
        assertTrue(error.contains("Operation: 1 / 0\nCalc Trace:\n  at main:3"), error);
        assertFalse(error.contains("JVM Trace"), error);

        CalcConfig nativeConfig = new CalcConfig();
        nativeConfig.setProperty(DefaultProperty.FLAG_NATIVE_ERRORS, true);
        nativeConfig.setProperty(DefaultProperty.JVM_TRACE_LIMIT, 2);
        error = new LARFProcessor(nativeConfig).process("1 / 0").getValue().toString();
        assertTrue(error.contains("/ by zero (Mapped JVM Error)"), error);
        // Counts frames after "JVM Trace:": splitting on the frame prefix gives one more piece
        // than frames, so a limit of 2 gives 3 pieces and a count of 2.
        assertEquals(2, error.substring(error.indexOf("JVM Trace:")).split("\n  at ").length - 1, error);
    }

    @Test
    void failureOnAOneTokenLastLineNamesThatLine() {
        String error = new LARFProcessor(new ErrorConfig()).process("pot = 10\nheads = 0\nshare").getValue().toString();
        assertTrue(error.contains("Operation: \"share\"\nCalc Trace:\n  at main:3"), error);
    }

    @Test
    void unmappedFailureReachesTheCaller() {
        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> new LARFProcessor(new ErrorConfig()).process("x = 2\n1 + broken"));
        assertEquals("broken token", ex.getMessage());
    }

    @Test
    void nativeErrorsAndLanguageExceptions() {
        LARFContext context = new LARFContext();
        LARFProcessor processor = new LARFProcessor(new ErrorConfig(), context);
        // Building the processor alone is expected to register an ErrorInstance for CheckedError
        // in the context, typed or not.
        assertInstanceOf(ErrorInstance.class, context.getContextObject("CheckedError"));
        assertEquals("CheckedError", ((ErrorInstance) context.getContextObject("CheckedError")).getTypeName());
        ErrorConfig typed = new ErrorConfig();
        typed.setProperty(DefaultProperty.LANGUAGE_TYPED, LanguageTyped.TYPED);
        LARFContext typedContext = new LARFContext();
        new LARFProcessor(typed, typedContext);
        assertInstanceOf(ErrorInstance.class, typedContext.getContextObject("CheckedError"));

        Object result = processor.process("1 + fail").getValue();
        assertInstanceOf(ScriptErrors.class, result);
        assertEquals("Error", ((Token<?>) result).getName());
        assertTrue(result.toString().startsWith("Error: failed on purpose"), result.toString());
    }

    @Test
    void undeclaredCheckedErrorIsRefused() {
        LARFProcessor processor = new LARFProcessor(new ErrorConfig(), new LARFContext());
        String refused = processor.process("risky").getValue().toString();
        // A thrown error that depends on CheckedError needs a throws entry naming CheckedError on
        // the token that produced it.
        assertTrue(refused.contains("Unhandled Error: Checked error(s) IOError not caught or thrown on by Word risky()"), refused);
        assertEquals("IOError", processor.process("declared").getValue().toString());
    }

    @Test
    void nullThrowsListLetsTheResultThrough() {
        assertEquals(42, new LARFProcessor(new ErrorConfig()).process("answer").getValue());
    }

    @Test
    void dependenciesAreDeclaredFirst() {
        ClassToken.DECLARED.clear();
        // Both classes are expected to be declared before the program runs, B first although it is
        // written last.
        new LARFProcessor(new ErrorConfig()).process("class A : B\nx = 1\nclass B");
        assertEquals(List.of("B", "A"), ClassToken.DECLARED);
    }

    @Test
    void parseAndMissingClassFailuresMapToTheirErrors() {
        ResourceErrorHandler handler = new ResourceErrors("FileNotFound");
        TraceElement trace = TraceElement.builder().source("main").lineNumber(1).build();
        // createHandler picks the mapping by exception type: a ParseException becomes ParseError
        // and a ClassNotFoundException becomes TypeNotFound.
        Token<?> error = handler.createHandler("read", new ParseException("bad date", 0), new CalcConfig(), List.of(trace), new LARFContext()).orElseThrow();
        assertEquals("ParseError", error.getName());
        error = new TypeErrors("TypeNotFound").createHandler("load", new ClassNotFoundException("Missing"), new CalcConfig(), List.of(trace), new LARFContext()).orElseThrow();
        assertEquals("TypeNotFound", error.getName());
    }
}
