package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

/**
 * The caller lacks the rights for a lifecycle operation.
 */
public class LifecycleIllegalAccessException extends LifecycleException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a localized message.
     */
    public LifecycleIllegalAccessException(L10n message) {
        super(message);
    }
}
