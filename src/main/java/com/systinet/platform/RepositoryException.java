package com.systinet.platform;

import org.systinet.platform.ClientExceptionCodes;

/**
 * Checked exception of the legacy repository API. Thrown by a BEFORE_* event handler, it aborts the
 * document operation.
 */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ClientExceptionCodes code;

    /**
     * Creates the exception with its code and message.
     */
    public RepositoryException(ClientExceptionCodes code, String message) {
        this(code, message, null);
    }

    /**
     * Creates the exception with its code, message and cause.
     */
    public RepositoryException(ClientExceptionCodes code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Returns the error code.
     */
    public ClientExceptionCodes getCode() {
        return code;
    }
}
