package com.hp.systinet.repository.exceptions;

import org.hp.systinet.localization.L10n;

/**
 * Thrown by a PRE event listener to stop the repository operation; it reaches the caller.
 */
public class EventVetoException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * A veto with the reason.
     */
    public EventVetoException(L10n message) {
        super(message);
    }
}
