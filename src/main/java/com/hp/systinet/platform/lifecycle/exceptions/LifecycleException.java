package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;
import org.hp.systinet.localization.LocalizedRuntimeException;

/**
 * A lifecycle operation cannot be done; the message is localized.
 */
public class LifecycleException extends LocalizedRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a localized message.
     */
    public LifecycleException(L10n message) {
        super(message);
    }

    /**
     * Creates the exception with a localized message and its cause.
     */
    public LifecycleException(L10n message, Throwable cause) {
        super(message, cause);
    }
}
