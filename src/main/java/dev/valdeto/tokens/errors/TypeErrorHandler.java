/*
 * Abstract TypeError handler that ties reflection-related JDK exceptions to TypeError constants,
 * with two exception classes sharing TYPE_NOT_FOUND.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.error.TypeError;

public abstract class TypeErrorHandler extends ErrorHandler<TypeError> {

    protected TypeErrorHandler(String errorType) {
        super(errorType);
    }

    @Override
    public void initJVMErrorMappings() {
        addErrorJVMMapping(NoSuchMethodException.class, TypeError.NO_SUCH_METHOD);
        // A missing type is reported unchecked by TypeNotPresentException, checked by
        // ClassNotFoundException.
        addErrorJVMMapping(TypeNotPresentException.class, TypeError.TYPE_NOT_FOUND);
        addErrorJVMMapping(ClassNotFoundException.class, TypeError.TYPE_NOT_FOUND);
        // InstantiationException and IllegalAccessException are the checked java.lang exceptions
        // raised when reflection cannot create an instance or reach a member.
        addErrorJVMMapping(InstantiationException.class, TypeError.INSTANTIATION);
        addErrorJVMMapping(IllegalAccessException.class, TypeError.ILLEGAL_ACCESS);
    }

}
