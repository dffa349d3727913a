package com.hp.systinet.platform.lifecycle.automaticaction.domain;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;


/**
 * An automatic action a stage runs on one of its events. An action bound to a promotion event
 * gets its runtime data when a promotion starts, any other when the stage is entered.
 */
public class AutomaticActionDefinitionData extends StateDefinitionData {

    private static final long serialVersionUID = 1L;

    private String automaticActionId;
    private AutomaticActionConfiguration automaticActionConfiguration;
    private Boolean isPromotionBound = Boolean.FALSE;

    public boolean isPromotionData() {
        return Boolean.TRUE.equals(isPromotionBound);
    }

    protected RuntimeData newRuntimeData() {
        return new AutomaticActionRuntimeData();
    }

    /**
     * Makes the runtime datum of the action for the record's current stage, with its own copy of
     * the configuration.
     *
     * @param promotionUuid the promotion the datum belongs to, or null
     */
    public AutomaticActionRuntimeData createData(Uuid promotionUuid, GovernanceRecord record) {
        AutomaticActionRuntimeData data = (AutomaticActionRuntimeData) createData(record);
        data.setPromotionUuid(promotionUuid);
        return data;
    }

    protected StateDefinitionData copy() {
        AutomaticActionDefinitionData copy = (AutomaticActionDefinitionData) super.copy();
        copy.automaticActionConfiguration = copyConfiguration(automaticActionConfiguration, new AutomaticActionConfiguration());
        if (copy.automaticActionConfiguration != null) {
            copy.automaticActionConfiguration.setBaseUuid(PropertiesUtil.newUuid());
        }
        return copy;
    }

    /**
     * Copies event, content, properties and base uuid of a configuration into another one.
     */
    static AutomaticActionConfiguration copyConfiguration(AutomaticActionConfiguration from, AutomaticActionConfiguration to) {
        if (from == null) {
            return null;
        }
        to.setBaseUuid(from.getBaseUuid());
        to.setApplyWhen(from.getApplyWhen());
        to.setBytes(from.getBytes() == null ? null : from.getBytes().clone());
        to.getProperties().clear();
        to.getProperties().putAll(from.getProperties());
        return to;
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

    /**
     * True when the action runs on a promotion event.
     */
    public Boolean getIsPromotionBound() {
        return isPromotionBound;
    }

    public void setIsPromotionBound(Boolean isPromotionBound) {
        this.isPromotionBound = isPromotionBound == null ? Boolean.FALSE : isPromotionBound;
    }
}
