/*
 * Abstract NetworkError handler whose JVM mappings tie three java.net exception types to
 * NetworkError constants.
 */
package dev.valdeto.tokens.errors;

import dev.valdeto.error.NetworkError;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class NetworkErrorHandler extends ErrorHandler<NetworkError> {

    protected NetworkErrorHandler(String errorType) {
        super(errorType);
    }

    @Override
    public void initJVMErrorMappings() {
        // ConnectException extends SocketException, so a connection failure also matches the
        // SOCKET entry by type; UnknownHostException does not.
        addErrorJVMMapping(ConnectException.class, NetworkError.CONNECT);
        addErrorJVMMapping(SocketException.class, NetworkError.SOCKET);
        addErrorJVMMapping(UnknownHostException.class, NetworkError.UNKNOWN_HOST);
    }
}
