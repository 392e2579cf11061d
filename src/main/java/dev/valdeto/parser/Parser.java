/*
 * Base for parsers that turn lexed tokens into results, and a simple event hub: subscribers added
 * through addTokenNotifier receive each notifyAll call in the order they were added, through
 * either the short or the extended notify signature.
 */
package dev.valdeto.parser;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.event.NotificationType;
import dev.valdeto.event.TokenEventSubscriber;
import dev.valdeto.model.ExpressionResult;
import dev.valdeto.model.LexerResult;
import dev.valdeto.tokens.Token;

import java.util.ArrayList;
import java.util.List;

public abstract class Parser {

    protected LARFConfig config;

    /**
     * List order decides notification order; membership is checked with equals.
     */
    private List<TokenEventSubscriber> subscribers;

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    Parser(LARFConfig config) {
        this.config = config;
        this.subscribers = new ArrayList<>();
    }

    public abstract ExpressionResult<?> process(LexerResult<Token<?>> token, LARFContext context);
    public abstract Token<?> processExpression(List<Token<?>> tokens, LARFContext context);

    public void addTokenNotifier(TokenEventSubscriber subscriber) {
        // A subscriber is held once, so it hears each event once.
        if (!subscribers.contains(subscriber))
            subscribers.add(subscriber);
    }

    public void removeTokenNotifier(TokenEventSubscriber subscriber) {
        // Removes one matching entry; an absent subscriber is ignored.
        subscribers.remove(subscriber);
    }

    public void notifyAll(String uid, Token<?> token, int depth, NotificationType type) {
        subscribers.forEach(s -> s.notify(uid, token, depth, type));
    }

    public void notifyAll(String uid, Token<?> token, int depth, NotificationType type, String alias, int nestedDepth, boolean hasChildren) {
        subscribers.forEach(s -> s.notify(uid, token, depth, type, alias, nestedDepth, hasChildren));
    }
}
