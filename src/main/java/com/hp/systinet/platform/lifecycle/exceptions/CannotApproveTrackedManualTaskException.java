package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

/**
 * The current user cannot approve a tracked manual task.
 */
public class CannotApproveTrackedManualTaskException extends LifecycleException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a localized message.
     */
    public CannotApproveTrackedManualTaskException(L10n message) {
        super(message);
    }
}
