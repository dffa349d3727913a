package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

/**
 * A lifecycle operation got an argument it cannot accept.
 */
public class LifecycleIllegalArgumentException extends LifecycleException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a localized message.
     */
    public LifecycleIllegalArgumentException(L10n message) {
        super(message);
    }
}
