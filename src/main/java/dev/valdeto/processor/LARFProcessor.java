/*
 * Turns source text into results: the language lexer tokenizes an expression, and the language
 * parser evaluates the tokens against a LARFContext. The context is fixed at construction, passed
 * per call, built from loose objects, or created per run by getContext. Each one is subscribed to
 * parser events, and releaseContext unsubscribes any context other than the processor's own after
 * the run. Lexed tokens can also be serialized to a file and later loaded and evaluated after a
 * check of language id and version.
 */
package dev.valdeto.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.exception.LARFException;
import dev.valdeto.lexer.LARFGrammarLexer;
import dev.valdeto.lexer.LARFLexer;
import dev.valdeto.lexer.Lexer;
import dev.valdeto.model.ExpressionResult;
import dev.valdeto.model.LexerResult;
import dev.valdeto.parser.LARFParser;
import dev.valdeto.parser.Parser;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.errors.NativeErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.lang.String.format;
import static java.util.Objects.isNull;

public class LARFProcessor {

    private LARFContext context;
    private LARFConfig config;

    /**
     * Used only at construction, where the config maps grammar tokens through it.
     */
    private Lexer<?> grammarLexer;
    private Lexer<?> languageLexer;

    private Parser languageParser;

    private ObjectMapper mapper;

    public LARFProcessor(LARFConfig config, Lexer<?> grammarLexer, Lexer<?> languageLexer, Parser languageParser) {
        this.config = config;

        this.grammarLexer = grammarLexer;
        config.mapGrammarTokens(this.grammarLexer);

        this.languageLexer = languageLexer;
        this.languageParser = languageParser;
        this.mapper = new ObjectMapper();
    }

    public LARFProcessor(LARFConfig config) {
        // Default wiring: grammar lexer, language lexer and parser all share one config.
        this(config, new LARFGrammarLexer(config), new LARFLexer(config), new LARFParser(config));
    }

    public LARFProcessor(LARFConfig config, LARFContext context) {
        this(config);
        // The fixed context stays subscribed for good, because releaseContext skips the
        // processor's own context.
        languageParser.addTokenNotifier(context);
        this.context = context;
        context.setConfig(config);
        context.setDebug(config.isDebugMode());
        initErrorTypes(context);
    }

    public ExpressionResult<?> process(String expression) {
        LexerResult<Token<?>> lexedResult = languageLexer.tokenize(expression);
        // Lexing runs before a context is chosen, so a lexer failure leaves no fresh context
        // subscribed.
        LARFContext runContext = getContext();
        try {
            return languageParser.process(lexedResult, runContext);
        } finally {
            // finally unsubscribes a per-run context even when parsing throws, so subscribers do
            // not build up across calls.
            releaseContext(runContext);
        }
    }

    /**
     * Unless it is the processor's own context, the supplied context is unsubscribed after the
     * run, and passing it again subscribes it again.
     */
    public ExpressionResult<?> process(String expression, LARFContext context) {
        initErrorTypes(context);
        context.setDebug(config.isDebugMode());
        context.setConfig(config);
        languageParser.addTokenNotifier(context);
        LexerResult<Token<?>> lexedResult = languageLexer.tokenize(expression);
        try {
            return languageParser.process(lexedResult, context);
        } finally {
            releaseContext(context);
        }
    }

    /**
     * Each call builds a new context seeded with the objects and unsubscribes it afterwards.
     */
    public ExpressionResult<?> process(String expression, Object ...contextObjects) {
        LARFContext context = new LARFContext(config);
        languageParser.addTokenNotifier(context);
        context.addAll(Arrays.asList(contextObjects));
        initErrorTypes(context);
        LexerResult<Token<?>> lexedResult = languageLexer.tokenize(expression);
        try {
            return languageParser.process(lexedResult, context);
        } finally {
            releaseContext(context);
        }
    }

    /**
     * Every expression is lexed and parsed in order against one shared context; collect forces all
     * of them to run, even though only the last result is returned.
     */
    public ExpressionResult<?> process(List<String> expressions) {
        LARFContext localContext = getContext();

        try {
            List<ExpressionResult<?>> results = expressions.stream()
                    .map(languageLexer::tokenize)
                    .map(r -> languageParser.process(r, localContext))
                    .collect(Collectors.toList());

            // An empty list gives a new, empty ExpressionResult.
            return results.isEmpty() ? new ExpressionResult<>() : results.get(results.size()-1);
        } finally {
            releaseContext(localContext);
        }
    }

    /**
     * Passes only the token list, without the language metadata, and returns the raw token instead
     * of an ExpressionResult.
     */
    public Token<?> processToToken(String expression) {
        LexerResult<Token<?>> lexedResult = languageLexer.tokenize(expression);
        LARFContext runContext = getContext();
        try {
            return languageParser.processExpression(lexedResult.getResult(), runContext);
        } finally {
            releaseContext(runContext);
        }
    }

    public LexerResult<Token<?>> processToLexerResult(String expression) {
        return languageLexer.tokenize(expression);
    }

    /**
     * Runs tokens lexed earlier without the language id and version check that processFromFile
     * makes.
     */
    public ExpressionResult<?> processFromLexerResult(LexerResult<Token<?>> lexedResult) {
        LARFContext runContext = getContext();
        try {
            return languageParser.process(lexedResult, runContext);
        } finally {
            releaseContext(runContext);
        }
    }

    /**
     * Lexes the source with the file's name as source id and writes the LexerResult with Java
     * serialization. The output file is opened first, so it is created or truncated even if
     * reading the source fails.
     */
    public void tokenizeToFile(String sourceFile, String compiledFile) {
        try (
                FileOutputStream fileOut = new FileOutputStream(compiledFile);
                ObjectOutputStream out = new ObjectOutputStream(fileOut)) {

            File source = new File(sourceFile);
            String sourceId = source.getName();

            String expression = readFileAsString(source.toURI());

            LexerResult<Token<?>> lexedResult = languageLexer.tokenize(expression, sourceId);

            out.writeObject(lexedResult);

        } catch (IOException ex) {
            // Covers write failures; read failures already arrive as LARFException from
            // readFileAsString.
            throw new LARFException("Unable to serialize tokens: " + ex.getMessage());
        }
    }

    private String readFileAsString(URI uri) {
        StringBuilder contentBuilder = new StringBuilder();
        String mainPath = Paths.get(uri).toString();

        try (Stream<String> stream = Files.lines(Paths.get(mainPath), StandardCharsets.UTF_8)) {
            // Each line, the last one included, gets a trailing "\n", so line endings come out as
            // "\n".
            stream.forEach(s -> contentBuilder.append(s).append("\n"));
        } catch (IOException e) {
            throw new LARFException("Error reading token file: " + e.getMessage());
        }
        return contentBuilder.toString();
    }

    public ExpressionResult<?> processFromFile(String file, LARFContext context) {
        context.setConfig(config);
        initErrorTypes(context);
        languageParser.addTokenNotifier(context);

        try (FileInputStream fileIn = new FileInputStream(file);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {

            Object lexedResult = in.readObject();

            if (!isNull(lexedResult)) {
                // Only a LexerResult is accepted; any other object, or null, raises LARFException.
                if (lexedResult instanceof LexerResult) {
                    LexerResult<Token<?>> result = validateSourceFile(lexedResult);
                    try {
                        return languageParser.process(result, context);
                    } finally {
                        releaseContext(context);
                    }
                }
                throw new LARFException(format("Unexpected object '%s' when reading from pre-compiled file", lexedResult.getClass().getSimpleName()));
            }
            throw new LARFException(format("File '%s' had no content", file));

        } catch (IOException | ClassNotFoundException ex) {
            // A missing file, a corrupt stream or an unknown class all end here.
            throw new LARFException("Unable to extract tokens from file: " +  ex.getMessage());
        }
    }

    private LexerResult<Token<?>> validateSourceFile(Object lexedResult) {
        @SuppressWarnings("unchecked")
        LexerResult<Token<?>> result = (LexerResult<Token<?>>) lexedResult;
        // Ids are compared case-insensitively, so a file built for "abc" loads under "ABC".
        if (!result.getLanguageId().equalsIgnoreCase(config.getLanguageID())) {
            throw new LARFException(format("Attempted to load file for language %s, but current language is %s!",
                    result.getLanguageId(), config.getLanguageID()));
        }
        // Equal or older builds load: a version 1.2 file is refused by a 1.1 runtime but accepted
        // by 1.3.
        if (result.getLanguageVersion() > config.getLanguageVersion()) {
            throw new LARFException(format("%s language version mismatch: Attempted to load file of version %f using " +
                    "language version %f. You must use a version of the language executable the same or later than " +
                    "the built file!", config.getLanguageID(), result.getLanguageVersion(), config.getLanguageVersion()));
        }
        return result;
    }

    /**
     * With no fixed context, each call creates and subscribes a new context, which stays
     * subscribed unless it is passed to releaseContext.
     */
    public LARFContext getContext() {
        if (isNull(context)) {
            LARFContext newContext = new LARFContext(config);
            languageParser.addTokenNotifier(newContext);
            return newContext;
        }
        return context;
    }

    /**
     * A context that served one run stops hearing the parser's events; the processor's own context
     * keeps them.
     */
    private void releaseContext(LARFContext runContext) {
        // Identity comparison: only the exact instance held as the processor's context stays
        // subscribed.
        if (runContext != context) {
            languageParser.removeTokenNotifier(runContext);
        }
    }

    public TypeFactory getTypeFactory() {
        return mapper.getTypeFactory();
    }

    /**
     * Only the first NativeErrorHandler in the config's list loads its types; other handlers are
     * not used here.
     */
    private void initErrorTypes(LARFContext context) {
        config.getErrorHandlers().stream()
                .filter(e -> e instanceof NativeErrorHandler)
                .findFirst()
                .ifPresent(e -> ((NativeErrorHandler)e).loadTypes(config, context));
    }
}
