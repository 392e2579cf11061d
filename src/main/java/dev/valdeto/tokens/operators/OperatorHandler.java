package dev.valdeto.tokens.operators;

import dev.valdeto.config.LARFConfig;
import dev.valdeto.enums.Operands;
import dev.valdeto.tokens.Token;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NoArgsConstructor;

/**
 * Holds the symbols of one operator family, each with its enum type and operands. The token value
 * is the symbol actually matched.
 */
@NoArgsConstructor
public abstract class OperatorHandler<T extends Enum<?>> extends Token<String> {

    // Mapping between Symbol and All the Types for T
    private Map<String, T> operatorMap;
    // Mapping between Symbol and Operands on that symbol.
    private Map<String, List<Operands>> operatorOperands;
    // Class of T
    private Class<T> clazz;

    protected OperatorHandler(Class<T> clazz, String name, String pattern) {
        super(name, pattern);
        this.clazz = clazz;
        // Both maps must exist before initOperators runs. It is called from this constructor,
        // before any field initialisers of the subclass.
        operatorMap = new HashMap<>();
        operatorOperands = new HashMap<>();
        initOperators();
    }

    protected abstract void initOperators();

    /** Adds a symbol to the Profile and associates the Generic Type to the Profile.
     *
     * @param symbol Operator as a String
     * @param opType Object Type of the Operator
     */
    protected void addOperator(String symbol, T opType) {
        operatorMap.put(symbol, opType);
        // Without an explicit list the symbol takes both operands. Adding a symbol again replaces
        // its type and operands.
        operatorOperands.put(symbol, Collections.singletonList(Operands.BOTH));
    }

    protected void addOperator(String symbol, T opType, List<Operands> operands) {
        operatorMap.put(symbol, opType);
        operatorOperands.put(symbol, operands);
    }

    public Class<T> getOperatorType() { return clazz; }

    /**
     * Returns null when the matched symbol was never registered.
     */
    public T getOpType() {
        return operatorMap.get(getValue());
    }

    public List<Operands> getOpOperands() { return operatorOperands.get(getValue()); }

    public Map<String, T> getOperatorMap() {
        return operatorMap;
    }

    public boolean isTypeEqual(String symbol, T typeValue) {
        // Enum constants can be compared by identity. An unregistered symbol compared against null
        // yields true.
        return operatorMap.get(symbol) == typeValue;
    }

    public boolean isAssignmentOperator(LARFConfig config) {
        // Expects the current value to be registered. The test uses the class of its enum
        // constant, not the constant itself.
        return config.getAssignmentTypes().contains(operatorMap.get(getValue()).getClass());
    }

    public abstract String[][] getOperatorOrder();

    @Override
    public Optional<String> getGuidance(String token, List<Integer> validGroups) { return Optional.empty(); }

    public abstract int getHandlerOrder();

    @Override
    public String toString() {
        return getValue();
    }
}
