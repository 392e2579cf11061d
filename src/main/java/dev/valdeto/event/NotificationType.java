package dev.valdeto.event;

/**
 * Each notification will need some type or categorization of the
 * event. This enum provides the details to denote the action
 * that has taken place.
 *
 */
public enum NotificationType {
    /**
     * Only additions and removals are reported.
     */
    ADDITION,
    REMOVAL
}
