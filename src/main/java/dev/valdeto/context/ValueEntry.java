/*
 * Record the context keeps for each variable; the context builds lookup keys from parentId plus
 * the name, and passes dataType and the value to each modifier on reads and writes.
 */
package dev.valdeto.context;

import dev.valdeto.tokens.TokenModifier;

import java.util.List;

import lombok.Data;

/**
 * Stored value with its scope parent, type and modifier hooks. Equality and hashing cover all
 * fields.
 */
@Data
public class ValueEntry {
    private Object value;

    /**
     * Left null by the two-argument constructor, which addAll uses.
     */
    private List<TokenModifier> modifiers;

    private String dataType;

    private String parentId;

    /**
     * Typed languages resolve a scoped entry only when this is set.
     */
    private boolean variableDeclaration;

    public ValueEntry(String parentId, Object value) {
        this.parentId = parentId;
        this.value = value;
    }

    public ValueEntry(String parentId, Object value, List<TokenModifier> modifiers) {
        this.parentId = parentId;
        this.value = value;
        this.modifiers = modifiers;
    }

    public ValueEntry(String parentId, Object value, String dataType, List<TokenModifier> modifiers, boolean variableDeclaration) {
        this.parentId = parentId;
        this.value = value;
        this.dataType = dataType;
        this.modifiers = modifiers;
        this.variableDeclaration = variableDeclaration;
    }

    /**
     * A null value casts to null; any other type mismatch throws ClassCastException.
     */
    public <T> T getValue(Class<T> clazz) {
        return clazz.cast(value);
    }
}
