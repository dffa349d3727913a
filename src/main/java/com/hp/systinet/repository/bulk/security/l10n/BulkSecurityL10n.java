package com.hp.systinet.repository.bulk.security.l10n;

import org.hp.systinet.localization.L10n;

/**
 * Messages of the bulk replacement of principals, from {@value #BUNDLE}.
 */
public class BulkSecurityL10n extends L10n {

    /** Base name of the resource bundle. */
    public static final String BUNDLE = "com.hp.systinet.repository.bulk.security.l10n.bulksecuritymessages";

    /**
     * The message of the key with its arguments.
     */
    public BulkSecurityL10n(String key, Object[] args) {
        super(BUNDLE, key, args);
    }
}
