package dev.valdeto.event;

import dev.valdeto.tokens.Token;

/**
 * Token events are initiated by a system or process which publishes occurrences of
 * operations so that interested clients (EventSubscribers) are able to react to
 * events as they occur.
 *
 */
public interface TokenEventSubscriber {
    /**
     * Accepts a notification and processes an event based on the notification
     * type. The notification type will indicate the action that has occurred,
     * and the EventSubscriber should react appropriately.
     *
     * @param expression the expression within which this subscriber was instantiated
     * @param token an instance of a specific token
     * @param tokenId the id referencing the token being acted upon
     * @param type an enumeration denoting the event (category) occurrence
     */
    void notify(String expression, Token<?> token, int tokenId, NotificationType type);


    /**
     * Provides the same capability as notify( ... ) but also includes output details
     * for the event.
     *
     * @param expression the expression within which this subscriber was instantiated
     * @param token an instance of a specific token
     * @param tokenId the id referencing the token being acted upon
     * @param type an enumeration denoting the event (category) occurrence
     * @param output the output produced for this event
     * @param status an integer representation of the output status
     * @param isError indicates if the process failed or succeeded
     */
    void notify(String expression, Token<?> token, int tokenId, NotificationType type, String output, int status, boolean isError);

}
