package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the automatic actions assigned to the stages of processes.
 */
public interface AutomaticActionDefinitionManagementApi {

    /**
     * Adds the action, for the artifact types, to the stage; a null configuration takes the
     * action's default.
     */
    public AutomaticActionDefinitionData addAutomaticAction(String automaticActionId, Set<ArtifactType> appliedToTypes,
            AutomaticActionConfiguration config, GovernanceState toState);

    /**
     * The actions of the stage in execution order.
     */
    public List<AutomaticActionDefinitionData> listAutomaticActions(GovernanceState state);

    /**
     * The actions of the stage for the artifact type (or its ancestors when inheritanceOn), grouped
     * by action id in execution order.
     */
    public Map<String, List<AutomaticActionDefinitionData>> listAutomaticActions(GovernanceState state,
            ArtifactType artifactType, boolean inheritanceOn);

    /**
     * Makes the stage's actions for the artifact type those of the wrappers: updates the known
     * ones, removes the others and adds the new ones.
     */
    public List<AutomaticActionDefinitionData> saveOrUpdateAutomaticActions(List<AutomaticActionDefinitionWrapper> state,
            GovernanceState toState, ArtifactType forType);
}
