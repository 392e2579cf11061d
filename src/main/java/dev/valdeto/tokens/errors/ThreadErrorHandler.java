/*
 * Abstract ThreadError handler mapping the checked InterruptedException and java.util's
 * ConcurrentModificationException, which is also raised in single-threaded code when a collection
 * changes during iteration.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.error.ThreadError;

import java.util.ConcurrentModificationException;

public abstract class ThreadErrorHandler extends ErrorHandler<ThreadError> {

    protected ThreadErrorHandler(String value) {
        super(value);
    }

    @Override
    public void initJVMErrorMappings() {
        addErrorJVMMapping(InterruptedException.class, ThreadError.INTERRUPTED);
        addErrorJVMMapping(ConcurrentModificationException.class, ThreadError.CONCURRENT_MODIFICATION);
    }
}
