package dev.valdeto.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A label and the position of the token it stands at in the list that holds it.
 */
@Data
@AllArgsConstructor
public class JumpPoint implements Serializable {
    private int tokenPosition;
    private String label;
}
