package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;

/**
 * Runs the automatic actions of a governance record for a lifecycle event. Actions of events
 * other than PRE_PROMOTION_SUCCEEDED run after the caller's transaction commits, each in its own
 * transaction, as administrator.
 */
public interface AutomaticActionRunner {

    /**
     * Runs the record's actions (of its promotion, or of its stage) that apply on the event.
     */
    public void execute(AutomaticActionEvent event, GovernanceRecord record);

    /**
     * Runs the actions of the given runtime data that apply on the event.
     */
    public void execute(AutomaticActionEvent event, GovernanceRecord record, List<AutomaticActionRuntimeData> runtimeData);

    /**
     * Runs the record's actions of the given promotion that apply on the event.
     */
    public void execute(AutomaticActionEvent event, GovernanceRecord record, Uuid promotionUuid);
}
