package com.hp.systinet.platform.userevent;

import com.hp.systinet.platform.l10n.L10nVariableBundle;

/**
 * The part of the platform a user event comes from.
 */
public enum EventSource {
    LIFECYCLE("lifecycle"),
    ARTIFACT("artifact");

    /** The bundle of the user-event labels and messages. */
    public static final String BUNDLE = "com.hp.systinet.platform.userevent.usereventmessages";

    private final String id;

    EventSource(String id) {
        this.id = id;
    }

    /**
     * The id stored with the event.
     */
    public String getId() {
        return id;
    }

    /**
     * The localized name.
     */
    public String getLabel() {
        return new L10nVariableBundle(BUNDLE, "eventSource." + name()).getString();
    }
}
