package com.hp.systinet.platform.l10n;

import org.hp.systinet.localization.L10n;

/**
 * A localized message whose bundle is given by the caller.
 */
public class L10nVariableBundle extends L10n {

    /**
     * Creates the message of the given key in the given bundle, with no arguments yet.
     */
    public L10nVariableBundle(String bundle, String key) {
        super(bundle, key);
    }

    /**
     * Creates the message of the given key in the given bundle with the given arguments.
     */
    public L10nVariableBundle(String bundle, String key, Object[] args) {
        super(bundle, key, args);
    }
}
