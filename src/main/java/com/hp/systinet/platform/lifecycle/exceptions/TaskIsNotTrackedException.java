package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

/**
 * The manual task is not tracked (it has no technical policy).
 */
public class TaskIsNotTrackedException extends LifecycleException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a localized message.
     */
    public TaskIsNotTrackedException(L10n message) {
        super(message);
    }
}
