package com.hp.systinet.platform.lifecycle.automaticaction;

/**
 * An automatic action of a stage as edited: the action id and its configuration. A configuration
 * that is null or not saved yet means a new action.
 */
public class AutomaticActionDefinitionWrapper {

    private final String automaticActionId;
    private final AutomaticActionConfiguration config;

    /**
     * Wrapper of the action with its configuration (null for the action's default).
     */
    public AutomaticActionDefinitionWrapper(String automaticActionId, AutomaticActionConfiguration config) {
        this.automaticActionId = automaticActionId;
        this.config = config;
    }

    /** The action id (the metadata bean name). */
    public String getAutomaticActionId() {
        return automaticActionId;
    }

    /** The configuration, or null for the action's default. */
    public AutomaticActionConfiguration getConfig() {
        return config;
    }
}
