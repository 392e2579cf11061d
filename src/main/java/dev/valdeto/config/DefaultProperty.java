package dev.valdeto.config;

import lombok.Getter;

/**
 * The properties LARF itself reads from a {@link LARFConfig}. A property with a default value
 * answers with it when the language sets none; the others stay unset and their callers say what
 * unset means.
 * <br><br>
 * Properties:<br>
 * CASE_SENSITIVE - grammar literals match in the same case only (unset: any case)<br>
 * FLAG_NATIVE_ERRORS - errors mapped from JVM exceptions show the JVM trace (default false)<br>
 * FORWARD_JUMPING - a jump may move to a label further down (unset: allowed)<br>
 * GLOBAL_SCOPE - every variable is stored at the root level (default false)<br>
 * JUMP_SUPPORT - jump tokens move to their labels (default false)<br>
 * JVM_TRACE_LIMIT - frames of the JVM trace kept, -1 for the whole trace (default -1)<br>
 * LANGUAGE_TYPED - whether the language is typed (unset: typeless)
 */
@Getter
public enum DefaultProperty {
    CASE_SENSITIVE(null),
    FLAG_NATIVE_ERRORS(false),
    FORWARD_JUMPING(null),
    GLOBAL_SCOPE(false),
    JUMP_SUPPORT(false),
    JVM_TRACE_LIMIT(-1),
    LANGUAGE_TYPED(null);

    private final Object defaultValue;

    DefaultProperty(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
