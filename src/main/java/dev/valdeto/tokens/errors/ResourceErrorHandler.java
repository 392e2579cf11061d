/*
 * Abstract ResourceError handler that pairs java.io's FileNotFoundException and java.text's
 * checked ParseException with ResourceError constants; FileNotFoundException is an IOException
 * subclass, which StandardErrorHandler maps on its own.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.error.ResourceError;

import java.io.FileNotFoundException;
import java.text.ParseException;

public abstract class ResourceErrorHandler extends ErrorHandler<ResourceError> {

    protected ResourceErrorHandler(String value) {
        super(value);
    }

    @Override
    public void initJVMErrorMappings() {
        addErrorJVMMapping(FileNotFoundException.class, ResourceError.FILE_NOT_FOUND);
        addErrorJVMMapping(ParseException.class, ResourceError.PARSE_EXCEPTION);
    }
}
