package dev.valdeto.enums;

/**
 * This enum is meant to denote if a language is typed or typeless.
 */
public enum LanguageTyped {
    /**
     * There are only two states: a language is either typed or typeless.
     */
    TYPED,
    TYPELESS
}
