/*
 * Carries a lexer's token list with the language id and version it belongs to; it is Serializable
 * for Java object streams, and Jackson tags each list element with its class under "@class".
 */
package dev.valdeto.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class LexerResult<T> implements Serializable {
    private String languageId;
    private double languageVersion;
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
    private List<T> result;

    /**
     * Takes the list first, unlike the generated all-args constructor.
     */
    public LexerResult(List<T> result, String languageId, double languageVersion) {
        this.result = result;
        this.languageId = languageId;
        this.languageVersion = languageVersion;
    }
}
