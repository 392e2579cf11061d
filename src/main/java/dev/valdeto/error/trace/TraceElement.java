package dev.valdeto.error.trace;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Identifies the source and line number a LARF exception originated from.
 * It is highly recommended not to attempt to create this element manually.
 */
@Builder
@Getter
@Setter
@EqualsAndHashCode
public class TraceElement implements Serializable {

    private String source;
    private int lineNumber;

    @Override
    public String toString() {
        // Renders as source:line; source "main" at line 12 gives "main:12", and a null source
        // prints "null".
        return String.format("%s:%d", source, lineNumber);
    }
}
