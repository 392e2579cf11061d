package dev.valdeto.context;

import dev.valdeto.config.DefaultProperty;
import dev.valdeto.config.LARFConfig;
import dev.valdeto.enums.LanguageTyped;
import dev.valdeto.enums.VariableType;
import dev.valdeto.error.NativeError;
import dev.valdeto.error.trace.TraceElement;
import dev.valdeto.event.NotificationType;
import dev.valdeto.event.TokenEventSubscriber;
import dev.valdeto.exception.ParserException;
import dev.valdeto.tokens.Token;
import dev.valdeto.tokens.TokenInstance;
import dev.valdeto.tokens.TokenModifier;
import dev.valdeto.tokens.TokenParameters;
import dev.valdeto.tokens.errors.ErrorHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * Tracks variables per scope while listening to token push and pop notifications. Scopes are keyed
 * by token UID, and every variable key is that UID followed by the variable name.
 */
public class LARFContext implements TokenEventSubscriber {

    /**
     * Scope prefix for root-level variables; tokens without a UID also resolve to this prefix.
     */
    private static final String ROOT_LEVEL = "null";

    @Getter
    @Setter
    private LARFConfig config;

    /**
     * Master list of all objects encountered during processing.
     * Each entry here is later referenced from the contextObjects reference map
     */
    private List<Object> objects = new ArrayList<>();

    /**
     * Map of VariableLevelID mapped to the location within the object store
     */
    private Map<String, Integer> contextObjects = new HashMap<>();

    /**
     * Relational map to track a snapshot of all variables within a stack token frame
     */
    private Map<String, List<String>> stackVariables = new HashMap<>();

    /**
     * Per variable name, the parent IDs it was registered under; index 0 is the root parent that
     * later pushes must match.
     */
    private Map<String, Stack<String>> stackVarOccurrences = new HashMap<>();

    /**
     * Stores any prototype declarations
     */
    private List<String> prototypes = new ArrayList<>();

    @Getter
    private Stack<Token<?>> tokenStack = new Stack<>();

    /**
     * UID of the most recently added token, or the fallback restored on notification.
     */
    private String activeToken;

    private int activeTokenDepth;

    private boolean isDebug;

    public LARFContext() {

    }

    public LARFContext(LARFConfig config) {
        this();
        this.config = config;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Adds an object to the context object store
     *
     * @param object The object to add to the context
     */
    public void add(Object object) {
        // Entries added this way have no parent-specific key in contextObjects and are only
        // reachable by index.
        objects.add(new ValueEntry(activeToken, object, new ArrayList<>()));
    }

    /**
     * Adds all elements to the context object store
     *
     * @param collection The collection of values to add to the current environment
     */
    public void addAll(Collection<?> collection) {
        // Entries keep the input order, so they can be read back by index; their modifiers are
        // left null.
        objects.addAll(
                collection
                        .stream()
                        .map(v -> new ValueEntry(activeToken, v))
                        .collect(Collectors.toList())
        );
    }

    /**
     * Updates the object against the named reference within the context object map
     *
     * @param name   The name of the object reference
     * @param object The object being set against the parent and name
     */
    public void set(String name, Object object) {
        set(name, object, VariableType.DEFAULT);
    }

    /**
     * Updates the object against the named reference within the context object map
     *
     * @param name     The name of the object reference
     * @param object   The object being set against the parent and name
     * @param dataType The fully qualified name of the datatype of the value being assigned
     */
    public void set(String name, Object object, String dataType) {
        set(name, object, VariableType.DEFAULT, dataType);
    }

    /**
     * Updates the object against the named reference within the context object map
     *
     * @param name      The name of the object reference
     * @param object    The object being set against the parent and name
     * @param dataType  The fully qualified name of the datatype of the value being assigned
     * @param modifiers The modifiers to inform whenever setting a value
     */
    public void set(String name, Object object, String dataType, List<TokenModifier> modifiers) {
        set(name, object, VariableType.DEFAULT, dataType, modifiers, false);
    }

    /**
     * Updates the object against the named reference within the context object map
     *
     * @param name      The name of the object reference
     * @param object    The object being set against the parent and name
     * @param modifiers The modifiers to inform whenever setting a value
     */
    public void set(String name, Object object, List<TokenModifier> modifiers) {
        set(name, object, VariableType.DEFAULT, null, modifiers, false);
    }

    /**
     * Updates the object against the named reference within the context object map
     *
     * @param name   The name of the object reference
     * @param object The object being set against the parent and name
     * @param type   The context type of the variable
     */
    public void set(String name, Object object, VariableType type) {
        set(name, object, type, (String) null);
    }

    /**
     * Updates the object against the named reference within the context object map
     *
     * @param name      The name of the object reference
     * @param object    The object being set against the parent and name
     * @param type      The context type of the variable
     * @param modifiers The modifiers to inform whenever setting a value
     */
    public void set(String name, Object object, VariableType type, List<TokenModifier> modifiers) {
        set(name, object, type, null, modifiers, false);
    }

    /**
     * Updates the object against the named reference within the context object map
     *
     * @param name     The name of the object reference
     * @param object   The object being set against the parent and name
     * @param type     The context type of the variable
     * @param dataType Datatype of the newly assigned value
     */
    public void set(String name, Object object, VariableType type, String dataType) {

        // Looking up the raw entry also triggers modifier get hooks on the current value.
        ValueEntry existingValue = getRawObject(name);

        // Only a root key or recorded stack occurrence counts as known; typed languages reject a
        // plain assignment to anything else, while other variable types declare the name.
        boolean parameterReference = containsRef(name);
        if(!parameterReference && type == VariableType.DEFAULT) {
            if(config != null && config.getProperty(DefaultProperty.LANGUAGE_TYPED, LanguageTyped.class) == LanguageTyped.TYPED) {
                throw new ParserException(String.format("Cannot set a value against the unknown reference '%s'", name));
            }
        }

        // Keeps the existing entry's modifiers so later hooks still fire; a missing entry starts
        // with none.
        List<TokenModifier> modifiers = existingValue == null ?
                new ArrayList<>() : Optional.ofNullable(existingValue.getModifiers()).orElse(new ArrayList<>());
        set(name, object, type, dataType, modifiers, false);
    }

    /**
     * Updates the object against the named reference within the context object map.
     *
     * @param name                The name of the object reference
     * @param object              The object being set against the parent and name
     * @param type                The context type of the variable
     * @param dataType            Datatype of the newly assigned value
     * @param modifiers           The modifiers to inform whenever setting a value
     * @param variableDeclaration Whether the value is being declared by a variable declaration
     */
    public void set(String name, Object object, VariableType type, String dataType, List<TokenModifier> modifiers, boolean variableDeclaration) {

        // Captured before the null substitution below, so modifiers see the caller's original
        // value, including null.
        Object valueToSet = object;

        ValueEntry existingValue = getRawObject(name);
        // A new variable notifies the supplied modifiers with no parent and no previous value; an
        // existing one notifies its own stored modifiers.
        if(Objects.isNull(existingValue)) {
            modifiers.forEach(mod -> mod.set(this, null, name, dataType, null, valueToSet));
        } else {
            existingValue.getModifiers().forEach(mod -> mod.set(
                    this,
                    existingValue.getParentId(),
                    name,
                    dataType,
                    existingValue.getValue(),
                    valueToSet
            ));
        }

        if(Objects.isNull(object)) {
            // Null values are stored as the configured null token, so config must be set when a
            // null is assigned.
            object = config.getNullToken();
        }

        if(isDebug) {
            System.out.printf("Setting variable %s = %s%n", name, object);
        }

        // Non-parameter assignments at depth 0 or 1 go straight to a single entry; everything else
        // goes through the frame-tracked path and is always flagged as a parameter.
        if(type != VariableType.PARAMETER && activeTokenDepth <= 1) {
            setSingleVariable(name, object, type, dataType, modifiers, variableDeclaration);
            return;
        }
        setVariable(name, object, type, dataType, modifiers, true);
    }

    /**
     * Sets a variable that appears only once
     *
     * @param name                The variable name
     * @param object              The value to set
     * @param type                The type of variable
     * @param dataType            Datatype of the value being set
     * @param modifiers           The modifiers to inform whenever setting a value
     * @param variableDeclaration Whether the value is being declared by a variable declaration
     */
    private void setSingleVariable(String name, Object object, VariableType type, String dataType, List<TokenModifier> modifiers, boolean variableDeclaration) {
        if(type == VariableType.PROTOTYPE) {
            prototypes.add(name);
        }

        // Functions and prototypes are not tied to a stack frame, so they are never cleaned when a
        // token is removed.
        if(type != VariableType.FUNCTION && type != VariableType.PROTOTYPE) {
            // A frame registers a name once, so its clean-up removes it once.
            Stack<String> occurrences = stackVarOccurrences.get(name);
            if(Objects.isNull(occurrences) || occurrences.isEmpty() || !Objects.equals(occurrences.peek(), activeToken)) {
                setStackVariable(name, false);
            }
        }

        boolean globalScope = !Objects.isNull(config) ? Optional.ofNullable(config.getProperty(DefaultProperty.GLOBAL_SCOPE, Boolean.class)).orElse(false) : false;

        // Global scope puts every variable under the root key; otherwise the nearest scope that
        // already holds the name is reused.
        String parentId = globalScope ? ROOT_LEVEL : getNearestPrimaryTokenID(name, object);

        String id = parentId
                .concat(name);
        Integer index = contextObjects
                .get(id);
        if(Objects.nonNull(index)) {
            Object previous = objects
                    .get(index);

            // Reassignment keeps the declaration flag of the first entry, so a plain set cannot
            // turn a declared variable into an undeclared one.
            boolean isVariableDeclaration = variableDeclaration;
            if(previous instanceof ValueEntry ve) {
                isVariableDeclaration = ve.isVariableDeclaration();
            }

            objects.set(index, new ValueEntry(parentId, object, dataType, modifiers, isVariableDeclaration));
        } else {
            // Must be added before addObjectToContext, which maps the key to the last index.
            objects.add(new ValueEntry(parentId, object, dataType, modifiers, variableDeclaration));
            addObjectToContext(id);
        }
    }

    /**
     * Walks from the innermost token outwards and returns the first frame-local match after
     * running its modifier get hooks. A stored Stack is returned as-is, not unwrapped.
     */
    public Object getContextObject(String name) {

        Object result = null;
        for(int i = tokenStack.size() - 1; i > -1; i--) {
            if(contextObjects.containsKey(Optional.ofNullable(tokenStack.get(i).getUID()).orElse(ROOT_LEVEL).concat(name))) {
                Integer found = contextObjects.get(Optional.ofNullable(tokenStack.get(i).getUID()).orElse(ROOT_LEVEL).concat(name));

                if(Objects.nonNull(found)) {
                    result = objects.get(found);
                    if(result instanceof ValueEntry valueEntry) {
                        valueEntry.getModifiers().forEach(mod -> mod.get(this, valueEntry.getParentId(), name, valueEntry.getDataType()));
                        return valueEntry.getValue();
                    } else {
                        return result;
                    }
                }
            }
        }
        Integer index = getScopedVariable(name).getValue();
        if(Objects.isNull(index)) {
            return null;
        }
        result = objects
                .get(index);

        if(isDebug) {
            System.out.println(String.format("Reading variable %s = %s", name, result));
        }

        return getStoredValue(result);
    }

    /**
     * Looks in the given parent scope first, then falls back to the normal scoped lookup.
     */
    public Object getContextObject(String name, String parentUID) {

        Integer found = contextObjects.get(parentUID.concat(name));
        if(Objects.nonNull(found)) {
            Object result = objects.get(found);
            if(result instanceof ValueEntry valueEntry) {
                valueEntry.getModifiers().forEach(mod -> mod.get(this, valueEntry.getParentId(), name, valueEntry.getDataType()));
                return valueEntry.getValue();
            } else {
                return result;
            }
        }

        Integer index = getScopedVariable(name).getValue();
        if(Objects.isNull(index)) {
            return null;
        }
        Object result = objects
                .get(index);

        if(isDebug) {
            System.out.println(String.format("Reading variable %s = %s", name, result));
        }

        return getStoredValue(result);
    }

    /**
     * Checks if any implicit references with the provided name exists
     *
     * @param name The name to find a reference for
     * @return Whether any references exist with the provided name
     */
    public boolean containsRef(String name) {
        // Checks the root key, plus any frame-tracked occurrence.
        boolean found = contextObjects.containsKey(ROOT_LEVEL.concat(name));
        if(!found) {
            return stackVarOccurrences.containsKey(name);
        } else {
            return true;
        }

    }

    /**
     * Returns the top entry when the variable holds a value stack from repeated frames; null when
     * the name is not in scope.
     */
    private ValueEntry getRawObject(String name) {
        Integer index = getScopedVariable(name).getValue();
        if(Objects.isNull(index)) {
            return null;
        }
        if(getContextObject(name) instanceof Stack) {
            Stack<?> varStack = (Stack<?>) objects
                    .get(index);
            return (ValueEntry) varStack.peek();
        } else {
            return ((ValueEntry) objects
                    .get(index));
        }
    }

    /**
     * Retrieves the fully qualified name of the data type for the object reference at the given name
     *
     * @param name The name of the object whose data type should be returned
     * @return The fully qualified path for the data type
     */
    public String getDataType(String name) {
        Integer index = getScopedVariable(name).getValue();
        if(Objects.isNull(index)) {
            return null;
        }
        if(getContextObject(name) instanceof Stack) {
            Stack<?> varStack = (Stack<?>) objects
                    .get(index);
            return ((ValueEntry) varStack.peek()).getDataType();
        } else {
            return ((ValueEntry) objects
                    .get(index)).getDataType();
        }
    }

    /**
     * Removing a list element shifts later elements down by one, so every stored index above it is
     * decremented to keep the map aligned.
     */
    public void removeContextObject(String name) {
        IDIndex found = getScopedVariable(name);
        Integer index = found.getValue();
        if(Objects.isNull(index)) {
            return;
        }
        contextObjects.remove(found.getUid());
        contextObjects
                .entrySet()
                .stream()
                .filter(e -> e.getValue() > index)
                .forEach(e -> e.setValue(e.getValue() - 1));

        objects.remove(index.intValue());
    }

    public Object getContextObject(int index) {
        return getStoredValue(objects.get(index));
    }

    /**
     * A name registered more than once under the same root parent, as on re-entry into the same
     * token, keeps one value per frame in a Stack. For example, two occurrences of root A give a
     * count of 2 and push onto a stack.
     */
    private void setVariable(String name, Object object, VariableType type, String dataType, List<TokenModifier> modifiers, boolean parameter) {
        setStackVariable(name, parameter);
        if(countRootOccurrences(stackVarOccurrences.get(name)) > 1) {
            String id = activeToken.concat(name);
            if(contextObjects.containsKey(id)) {
                int index = contextObjects.get(id);
                if(objects.get(index) instanceof Stack) {
                    Stack varStack = (Stack) objects.get(index);
                    varStack.push(new ValueEntry(activeToken, object, dataType, modifiers, false));
                } else {
                    // Wraps the existing single entry as the bottom of a new stack.
                    // addObjectToContext then drops the old slot and remaps the key to the stack.
                    Stack stack = new Stack<>();
                    stack.push(objects.get(index));
                    stack.push(new ValueEntry(activeToken, object, dataType, modifiers, false));
                    objects.add(stack);
                    addObjectToContext(id);
                }
            } else {
                Stack stack = new Stack<>();
                stack.push(new ValueEntry(activeToken, object, dataType, modifiers, false));
                objects.add(stack);
                addObjectToContext(id);
            }
        } else {
            setSingleVariable(name, object, type, dataType, modifiers, false);
        }
    }

    /**
     * The stack is never empty here because setStackVariable always leaves at least one element.
     * Index 0 is the reference root.
     */
    private int countRootOccurrences(Stack<String> varOccurrences) {
        int count = 0;
        String root = varOccurrences.get(0);

        for(String item : varOccurrences) {
            if(item.equals(root)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the top value of a value stack, otherwise the plain stored value.
     */
    public Object getVariable(String name) {
        Integer index = getScopedVariable(name).getValue();
        if(Objects.isNull(index)) {
            return null;
        }
        Object result;
        if(!(getContextObject(name) instanceof Stack)) {
            result = getContextObject(name);
        } else {
            Stack<?> varStack = (Stack<?>) objects
                    .get(index);
            result = getStoredValue(varStack.peek());
        }

        if(isDebug) {
            System.out.println(String.format("Reading variable %s = %s", name, result));
        }

        return result;
    }

    public List<String> getPrototypes() {
        return prototypes;
    }

    private void removeVariable(String name) {
        // A variable named "result", in any case, is removed outright even when it holds a stack
        // of values.
        if(name.equalsIgnoreCase("result")) {
            removeContextObject(name);
            return;
        }

        Integer index = getScopedVariable(name).getValue();
        if(Objects.isNull(index)) {
            return;
        }

        if(objects.get(index) instanceof Stack) {
            Stack<?> varStack = (Stack<?>) objects
                    .get(index);
            // Pops only the current frame's value; the key is removed once no frames remain.
            varStack.pop();
            if(varStack.isEmpty()) {
                removeContextObject(name);
            }
        } else {
            removeContextObject(name);
        }
    }

    /**
     * Records which frame owns the name so it can be cleaned when that frame's token is removed
     * with clean set.
     */
    private void setStackVariable(String name, boolean parameter) {
        boolean globalScope = !Objects.isNull(config) && config.getProperty(DefaultProperty.GLOBAL_SCOPE, Boolean.class);
        String uniqueTokenId = globalScope ? "null" : getUniqueToken(parameter);
        String parentID = globalScope ? ROOT_LEVEL : activeToken;

        if(stackVarOccurrences.containsKey(name)) {
            Stack<String> varOccurrences = stackVarOccurrences.get(name);
            // When the name's root parent is a different token, it is neither pushed nor related
            // to this frame, so this frame will not clean it.
            if(!varOccurrences.isEmpty() && !Objects.equals(varOccurrences.get(0), parentID)) {
                return;
            }
            stackVarOccurrences.get(name).push(parentID);
        } else {
            Stack<String> stack = new Stack<>();
            stack.push(Optional.ofNullable(parentID).orElse(ROOT_LEVEL));
            stackVarOccurrences.put(name, stack);
        }

        if(stackVariables.containsKey(uniqueTokenId)) {
            stackVariables.get(uniqueTokenId).add(name);
        } else {
            List<String> tokenVars = new ArrayList<>();
            tokenVars.add(name);
            stackVariables.put(uniqueTokenId, tokenVars);
        }
        if(isDebug) {
            System.out.printf("Adding relation %s -> %s%n", uniqueTokenId, name);
        }
    }

    /**
     * Frame key in "uid:depth" form. With no more than one token the root key "null:0" is used.
     * Otherwise the top token is used if it is TokenParameters or TokenInstance, else the one
     * below it, passing over tokens that use their parent's context. For example, with stack
     * [A, B, C] and C not a parameter or instance token, the key is B's UID with the active depth.
     */
    private String getUniqueToken(boolean parameter) {
        if(parameter) {
            return String.format("%s:%s", activeToken, activeTokenDepth);
        } else if(tokenStack.size() <= 1) {
            return "null:0";
        } else {

            int offset = tokenStack.get(tokenStack.size() - 1) instanceof TokenParameters || tokenStack.get(tokenStack.size() - 1) instanceof TokenInstance ? 1 : 2;
            // A token that uses its parent's context keeps no variables, as getFallback stores them
            while(offset <= tokenStack.size() && tokenStack.get(tokenStack.size() - offset).useParentContext()) {
                offset++;
            }

            return offset > tokenStack.size() ? "null:0" : String.format("%s:%s", tokenStack.get(tokenStack.size() - offset).getUID(), activeTokenDepth);
        }
    }

    @Override
    public void notify(String uid, Token<?> token, int depth, NotificationType type) {
        notify(uid, token, depth, type, null, 0, false);
    }

    /**
     * ADDITION makes the token active and pushes it. Any other type cleans the frame's variables
     * only when clean is set, and REMOVAL then pops the token. A non-null fallback finally
     * overrides the active token and depth.
     */
    @Override
    public void notify(String uid, Token<?> token, int depth, NotificationType type, String fallback, int fallbackDepth, boolean clean) {
        String existingId = String.format("%s:%s", uid, depth);
        if(type == NotificationType.ADDITION) {
            activeToken = uid;
            activeTokenDepth = depth;
            tokenStack.push(token);
        } else if(stackVariables.containsKey(existingId) && clean) {
            stackVariables
                    .get(existingId)
                    .forEach(v -> {
                        if(isDebug) {
                            System.out.println("Cleaning " + v);
                        }
                        if(stackVarOccurrences.get(v).peek().equals(uid)) {
                            stackVarOccurrences.get(v).pop();
                        }

                        removeVariable(v);
                    });
            // Drops the frame relation after cleaning so a second removal notification does
            // nothing.
            stackVariables.remove(existingId);
        }

        if(type == NotificationType.REMOVAL) {
            tokenStack.pop();
        }

        if(Objects.nonNull(fallback)) {
            activeToken = fallback;
            activeTokenDepth = fallbackDepth;
        }
    }

    private Object getStoredValue(Object result) {
        if(result instanceof ValueEntry) {
            return ((ValueEntry) result).getValue();
        }
        return result;
    }

    @Data
    @AllArgsConstructor
    private static class IDIndex {
        /**
         * Full scoped key and its index in objects; the index is null when nothing is found.
         */
        private String uid;
        private Integer value;
    }

    /**
     * Innermost scope wins. In typed languages, only a declared entry ends the search; any other
     * matching entry jumps straight to the root lookup.
     */
    private IDIndex getScopedVariable(String name) {
        LanguageTyped langType = getLanguageType();

        for(int i = tokenStack.size() - 1; i > -1; i--) {
            String uid = Optional.ofNullable(tokenStack.get(i).getUID()).orElse(ROOT_LEVEL).concat(name);
            Integer result = contextObjects.get(uid);
            if(Objects.nonNull(result)) {
                if(objects.get(result) instanceof ValueEntry ve) {
                    if(langType != LanguageTyped.TYPED) {
                        return new IDIndex(uid, result);
                    }

                    if(ve.isVariableDeclaration()) {
                        return new IDIndex(uid, result);
                    }

                    // Typed languages only resolve declared variables; otherwise fall back to the root level
                    break;
                } else {
                    // Value stacks are returned regardless of typing, as they carry no declaration
                    // flag.
                    return new IDIndex(uid, result);
                }

            }
        }

        String uid = ROOT_LEVEL.concat(name);
        return new IDIndex(uid, contextObjects.get(uid));
    }

    private String getNearestPrimaryTokenID(String name, Object object) {

        LanguageTyped langType = Objects.isNull(config) ?
                LanguageTyped.TYPELESS :
                config.getProperty(DefaultProperty.LANGUAGE_TYPED, LanguageTyped.class);

        String fallback = getFallback(object);

        List<String> tokenList = new ArrayList<>(tokenStack)
                .stream()
                .map(t -> Optional.ofNullable(t.getUID()).orElse(ROOT_LEVEL))
                .collect(Collectors.toList());

        // Root is prepended and the list reversed, so candidates run innermost first and root
        // last.
        tokenList.add(0, ROOT_LEVEL);

        Collections.reverse(tokenList);

        // Typed languages take the innermost scope that already holds the name; otherwise the
        // first matching scope is used. With no match, the fallback scope applies.
        if(Objects.nonNull(langType) && langType == LanguageTyped.TYPED) {
            return tokenList
                    .stream()
                    .filter(suid -> contextObjects.containsKey(suid.concat(name)))
                    .findFirst()
                    .orElse(fallback);
        }

        return tokenList
                .stream()
                .filter(suid -> contextObjects.containsKey(suid.concat(name)))
                .findAny()
                .orElse(fallback);
    }

    /**
     * Nearest token that owns its own context and is not the value being stored; the root is used
     * when there is none.
     */
    private String getFallback(Object object) {

        for(int i = tokenStack.size() - 1; i > -1; i--) {
            if(!tokenStack.get(i).useParentContext() && !tokenStack.get(i).equals(object)) {
                return Optional.ofNullable(tokenStack.get(i).getUID()).orElse(ROOT_LEVEL);
            }
        }

        return ROOT_LEVEL;
    }

    private LanguageTyped getLanguageType() {
        if(Objects.isNull(config)) {
            return LanguageTyped.TYPELESS;
        }
        return config.getProperty(DefaultProperty.LANGUAGE_TYPED, LanguageTyped.class);
    }

    /**
     * Expects the new object to be the last element of objects. A previous object under the same
     * key is removed and later indices shifted, which keeps size minus one pointing at the new
     * element.
     */
    private void addObjectToContext(String name) {
        Integer foundIndex = contextObjects.get(name);
        if(Objects.nonNull(foundIndex)) {
            objects.remove(foundIndex.intValue());
            contextObjects.replaceAll((key, value) -> value > foundIndex ? value - 1 : value);
        }
        contextObjects.put(name, objects.size() - 1);
    }

    /**
     * Uses the first handler able to handle UNCHECKED errors. A ParserException is thrown when
     * none exists or the handler produces nothing.
     */
    public Token<?> throwError(
            String expression,
            List<TraceElement> traceElements,
            String message
    ) {
        ErrorHandler<?> handler = config
                .getErrorHandlers()
                .stream()
                .filter(eh -> eh.canHandle(NativeError.UNCHECKED))
                .findFirst()
                .orElseThrow(() -> new ParserException(message));

        return handler.createHandler(
                expression,
                config,
                traceElements,
                this,
                NativeError.UNCHECKED,
                message
        ).orElseThrow(() -> new ParserException(message));
    }

    /**
     * Searches from the innermost token outwards.
     */
    public Optional<Token<?>> getFirstTokenOfType(Class<?> clazz) {
        for(int i = tokenStack.size() - 1; i > -1; i--) {
            if(clazz.isInstance(tokenStack.get(i))) {
                return Optional.of(tokenStack.get(i));
            }
        }
        return Optional.empty();
    }
}
