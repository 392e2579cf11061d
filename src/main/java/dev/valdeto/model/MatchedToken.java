package dev.valdeto.model;

import dev.valdeto.tokens.Token;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A token found inside nested groups, with the path of indexes that leads to it from the group
 * searched (outermost first).
 */
@Getter
public class MatchedToken {
    private final List<Integer> positions;
    private final Token<?> token;

    public MatchedToken(int position, Token<?> token) {
        this.positions = new ArrayList<>();
        this.positions.add(position);
        this.token = token;
    }

    /**
     * Adds the index of an enclosing group in front of the path.
     *
     * @param position The index of the enclosing group
     * @return This match
     */
    public MatchedToken addPosition(int position) {
        this.positions.add(0, position);
        return this;
    }
}
