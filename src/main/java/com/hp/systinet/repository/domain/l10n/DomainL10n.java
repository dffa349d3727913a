package com.hp.systinet.repository.domain.l10n;

import org.hp.systinet.localization.L10n;

/**
 * Localized message of the domain part of the repository.
 */
public class DomainL10n extends L10n {

    private static final String BUNDLE = "com.hp.systinet.repository.domain.l10n.DomainL10n";

    /**
     * Creates the message of the given key with the given arguments.
     */
    public DomainL10n(String key, Object[] args) {
        super(BUNDLE, key, args);
    }
}
