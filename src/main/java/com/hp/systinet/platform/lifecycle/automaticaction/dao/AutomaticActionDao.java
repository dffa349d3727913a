package com.hp.systinet.platform.lifecycle.automaticaction.dao;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;

import java.util.List;

/**
 * Looks up automatic action definitions by id or by governance state, and runtime data for a
 * governance record. The by-state lookup returns only ids, so callers load each definition
 * separately by id.
 */
public interface AutomaticActionDao {

    /**
     * Returns {@link com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData} by it's id.
     *
     * @param stateAutomaticActionDataId Id of search {@link com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData}
     * @return found action
     */
    AutomaticActionDefinitionData getAutomaticActionDefinitionData(Long stateAutomaticActionDataId);

    /**
     * Returns id's of {@link AutomaticActionDefinitionData}
     * for given <code>stateId</code>
     *
     * @param stateId id of governance state
     * @return list of resulting id's
     */
    List<Long> getAutomaticActionDefinitionDataForState(Long stateId);

    /**
     * Return {@link AutomaticActionRuntimeData} for a specific stage.
     * @param activeRecord non null
     * @return list contains all {@link AutomaticActionRuntimeData} for stage
     */
    public List<AutomaticActionRuntimeData> getAutomaticActionRuntimeData(GovernanceRecord activeRecord);
}
