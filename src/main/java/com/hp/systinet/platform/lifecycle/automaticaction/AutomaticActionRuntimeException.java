package com.hp.systinet.platform.lifecycle.automaticaction;

/**
 * An automatic action failed.
 */
public class AutomaticActionRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its message.
     */
    public AutomaticActionRuntimeException(String message) {
        super(message);
    }
}
