package dev.valdeto.lexer;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.exception.LexerException;
import dev.valdeto.model.LexerResult;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.grammar.GrammarError;
import dev.valdeto.tokens.grammar.GrammarExpression;
import dev.valdeto.tokens.grammar.GrammarGroup;
import dev.valdeto.tokens.grammar.GrammarModifier;
import dev.valdeto.tokens.grammar.GrammarReference;
import dev.valdeto.tokens.grammar.GrammarToken;
import dev.valdeto.tokens.grammar.GrammarType;
import dev.valdeto.tokens.grammar.GrammarValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Reads the pattern of a GRAMMAR token into its pattern tokens. Entries are separated by spaces:
 * <br><br>
 * expr - a run of tokens taken as one group ({@link GrammarExpression})<br>
 * val, val:Type - one token whose value is of the simple class name Type, String by default
 * ({@link GrammarValue} capture)<br>
 * type, modifier, error - one of the config's internal types, modifiers or error handlers<br>
 * ref - any one token, taken without checking ({@link GrammarReference})<br>
 * [ ... ] - a group of entries; ]? makes it optional, ]+ repeatable, ]* both ({@link GrammarGroup})<br>
 * anything else - a literal the source must hold; a leading backslash makes any of the words
 * above a literal, e.g. \[
 */
public class LARFGrammarLexer implements Lexer<GrammarToken<?>> {
    private final LARFConfig config;

    public LARFGrammarLexer(LARFConfig config) {
        this.config = config;
    }

    @Override
    public LexerResult<Token<?>> tokenize(String text) {
        return tokenize(text, "grammar");
    }

    @Override
    public LexerResult<Token<?>> tokenize(String text, String sourceId) {
        Stack<List<Token<?>>> groups = new Stack<>();
        groups.push(new ArrayList<>());

        for (String entry : text.trim().split("\\s+")) {
            if (entry.equals("[")) {
                groups.push(new ArrayList<>());
            } else if (entry.matches("][?*+]?")) {
                if (groups.size() < 2) {
                    throw new LexerException(String.format("Unopened group closed in grammar '%s' (%s)", text, sourceId));
                }
                List<Token<?>> entries = groups.pop();
                groups.peek().add(new GrammarGroup(entries, entry.endsWith("?") || entry.endsWith("*"), entry.endsWith("+") || entry.endsWith("*")));
            } else {
                groups.peek().add(createEntry(entry));
            }
        }

        if (groups.size() != 1) {
            throw new LexerException(String.format("Unclosed group in grammar '%s' (%s)", text, sourceId));
        }
        return new LexerResult<>(groups.pop(), config.getLanguageID(), config.getLanguageVersion());
    }

    private Token<?> createEntry(String entry) {
        return switch (entry) {
            case "expr" -> new GrammarExpression();
            case "type" -> new GrammarType();
            case "modifier" -> new GrammarModifier();
            case "error" -> new GrammarError();
            case "ref" -> new GrammarReference();
            case "val" -> new GrammarValue(entry, String.class.getSimpleName());
            default -> {
                if (entry.startsWith("val:")) {
                    yield new GrammarValue("val", entry.substring(4));
                }
                yield new GrammarValue(entry.startsWith("\\") ? entry.substring(1) : entry);
            }
        };
    }
}
