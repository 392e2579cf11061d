/*
 * Abstract StandardError handler that pairs eleven common JDK exceptions with StandardError
 * constants: most are unchecked, plus the checked IOException and TimeoutException. Its
 * constructors take the error type and, optionally, a message and a native stack trace. These are
 * applied through the inherited setters once the base constructor has finished.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.error.StandardError;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

public abstract class StandardErrorHandler extends ErrorHandler<StandardError> {

    protected StandardErrorHandler(String errorType) {
        super(errorType);
    }

    protected StandardErrorHandler(String errorType, String errorMessage) {
        super(errorType);
        setMessage(errorMessage);
    }

    protected StandardErrorHandler(String errorType, String errorMessage, List<String> nativeStackTrace) {
        super(errorType);
        setMessage(errorMessage);
        setNativeStackTrace(nativeStackTrace);
    }

    @Override
    public void initJVMErrorMappings() {
        addErrorJVMMapping(ArithmeticException.class, StandardError.ARITHMETIC);
        // IOException is also the supertype of FileNotFoundException, ConnectException,
        // SocketException and UnknownHostException, which the resource and network handlers map to
        // their own constants.
        addErrorJVMMapping(IOException.class, StandardError.IO);
        addErrorJVMMapping(ClassCastException.class, StandardError.CLASS_CAST);
        addErrorJVMMapping(NullPointerException.class, StandardError.NULL_POINTER);
        addErrorJVMMapping(IllegalArgumentException.class, StandardError.ILLEGAL_ARGUMENT);
        addErrorJVMMapping(IllegalStateException.class, StandardError.ILLEGAL_STATE);
        addErrorJVMMapping(NoSuchElementException.class, StandardError.NO_SUCH_ELEMENT);
        addErrorJVMMapping(UnsupportedOperationException.class, StandardError.UNSUPPORTED_OPERATION);
        addErrorJVMMapping(SecurityException.class, StandardError.SECURITY);
        // IndexOutOfBoundsException also covers its array and string subclasses.
        addErrorJVMMapping(IndexOutOfBoundsException.class, StandardError.OUT_OF_BOUNDS);
        addErrorJVMMapping(TimeoutException.class, StandardError.TIMEOUT);
    }
}
