package com.hp.systinet.platform.lifecycle.l10n;

import org.hp.systinet.localization.L10n;

/**
 * A message of the lifecycle module, from the bundle {@value #BUNDLE}.
 */
public class L10nLifecycle extends L10n {

    /**
     * Base name of the lifecycle message bundle.
     */
    public static final String BUNDLE = "com.hp.systinet.platform.lifecycle.l10n.lifecyclemessages";

    /**
     * Creates the message of the key with the given arguments (more can be added by arg).
     */
    public L10nLifecycle(String key, Object... args) {
        super(BUNDLE, key, args);
    }

    /**
     * Creates the message of the key with the given arguments.
     */
    public static L10n getMessage(String key, Object[] args) {
        return new L10nLifecycle(key, args);
    }
}
