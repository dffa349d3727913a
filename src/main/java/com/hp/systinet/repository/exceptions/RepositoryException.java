package com.hp.systinet.repository.exceptions;

import org.hp.systinet.localization.L10n;

/**
 * Failure of a repository operation (unknown artifact, denied access, invalid data, veto).
 */
public class RepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient L10n l10n;

    /**
     * An exception with a plain message.
     */
    public RepositoryException(String message) {
        super(message);
        this.l10n = null;
    }

    /**
     * An exception with a localized message.
     */
    public RepositoryException(L10n message) {
        super();
        this.l10n = message;
    }

    @Override
    public String getMessage() {
        return l10n == null ? super.getMessage() : l10n.getString();
    }
}
