package com.hp.systinet.platform.userevent.afchange;

import com.hp.systinet.platform.l10n.L10nVariableBundle;
import com.hp.systinet.platform.userevent.EventSource;

/**
 * The types of artifact change events.
 */
public enum ArtifactChangeEventType {
    ARTIFACT_PROMOTED;

    /**
     * The code stored with the event.
     */
    public String getCode() {
        return name();
    }

    /**
     * The localized name.
     */
    public String getLabel() {
        return new L10nVariableBundle(EventSource.BUNDLE, "eventType." + name()).getString();
    }
}
