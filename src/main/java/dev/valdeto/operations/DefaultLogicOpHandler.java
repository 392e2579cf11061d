/*
 * Reduces a list of Boolean tokens joined by logic operators to one Boolean token, replacing the
 * list's contents. With no OR, every Boolean must be true; with an OR, the list is cut into
 * segments at each OR, and the result is true when any segment is all true, so AND binds tighter
 * than OR.
 */
package dev.valdeto.operations;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.context.LARFContext;
import dev.valdeto.enums.operators.LogicalOperatorType;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.operators.LogicOperator;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class DefaultLogicOpHandler implements LogicOperation {

    @Override
    public boolean meetsCriteria(List<Token<?>> evalResults) {
        // Only Boolean tokens and logic operators may appear; an empty list passes.
        return evalResults.stream().allMatch(r -> r.is(Boolean.class) || r instanceof LogicOperator);
    }

    @Override
    public void apply(LARFConfig config, LARFContext context, List<Token<?>> values) {
        boolean result;
        if (values.stream().anyMatch(t -> t instanceof LogicOperator && ((LogicOperator)t).getOpType() == LogicalOperatorType.OR)) {
            // Example: [true, AND, false, OR, true] splits into [true, AND, false] and [true]; the
            // second segment is all true, so the result is true.
            result = splitOnOr(config, values).stream()
                    .anyMatch(l -> l.stream()
                            .filter(t -> t.is(Boolean.class))
                            .allMatch(t -> t.getValue(Boolean.class)));
        }
        else {
            result = values.stream()
                    .filter(t -> t.is(Boolean.class))
                    .allMatch(t -> t.getValue(Boolean.class));
        }

        // The caller's list ends up holding just the result token.
        values.clear();
        values.add(config.invokeTokenOfType(Boolean.class, result));
    }

    private List<List<Token<?>>> splitOnOr(LARFConfig config, List<Token<?>> conditionResults) {
        // Positions of the OR operators, bounded by -1 and the list size
        int[] indexes = Stream.of(
                IntStream.of(-1),
                IntStream.range(0, conditionResults.size())
                        .filter(i -> config.getLogicOperatorHandler()
                                .isTypeEqual(conditionResults.get(i).getValue().toString(),
                                        LogicalOperatorType.OR)),
                IntStream.of(conditionResults.size())
        ).flatMapToInt(s -> s).toArray();

        // Neighbouring bounds give sublist views; OR at 3 in a list of 5 gives bounds [-1,3,5], so
        // [0,3) and [4,5). A segment with no Booleans counts as true.
        return IntStream.range(0, indexes.length - 1)
                .mapToObj(i -> conditionResults.subList(indexes[i]+1, indexes[i+1]))
                .collect(Collectors.toList());
    }
}
