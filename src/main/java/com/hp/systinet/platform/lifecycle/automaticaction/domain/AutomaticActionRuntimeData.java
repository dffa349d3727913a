package com.hp.systinet.platform.lifecycle.automaticaction.domain;

import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

/**
 * An automatic action of one artifact, with its own copy of the configuration and the result of
 * its last run. It never blocks a promotion.
 */
public class AutomaticActionRuntimeData extends RuntimeData {

    private static final long serialVersionUID = 1L;

    /**
     * The result of the last run of the action.
     */
    public enum ExecutionStatus {
        /** The action has not run yet. */
        NOT_EXECUTED,
        /** The last run succeeded. */
        SUCCESSFUL,
        /** The last run failed. */
        FAILED
    }

    private String automaticActionId;
    private AutomaticActionConfiguration automaticActionConfiguration;
    private ExecutionStatus executionStatus = ExecutionStatus.NOT_EXECUTED;

    /**
     * Takes over the action and a copy of the configuration of the changed definition.
     */
    public void update(StateDefinitionData definition) {
        super.update(definition);
        AutomaticActionDefinitionData action = (AutomaticActionDefinitionData) definition;
        setAutomaticActionId(action.getAutomaticActionId());
        AutomaticActionConfiguration configuration = automaticActionConfiguration == null
                ? new AutomaticActionConfiguration() : automaticActionConfiguration;
        setAutomaticActionConfiguration(
                AutomaticActionDefinitionData.copyConfiguration(action.getAutomaticActionConfiguration(), configuration));
    }

    /**
     * The copy has its own copy of the configuration.
     */
    protected RuntimeData copy() {
        AutomaticActionRuntimeData copy = (AutomaticActionRuntimeData) super.copy();
        copy.automaticActionConfiguration = AutomaticActionDefinitionData.copyConfiguration(
                automaticActionConfiguration, new AutomaticActionConfiguration());
        return copy;
    }

    public String getAutomaticActionId() {
        return automaticActionId;
    }

    public void setAutomaticActionId(String automaticActionId) {
        this.automaticActionId = automaticActionId;
    }

    public AutomaticActionConfiguration getAutomaticActionConfiguration() {
        return automaticActionConfiguration;
    }

    public void setAutomaticActionConfiguration(AutomaticActionConfiguration automaticActionConfiguration) {
        this.automaticActionConfiguration = automaticActionConfiguration;
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(ExecutionStatus executionStatus) {
        this.executionStatus = executionStatus;
    }
}
