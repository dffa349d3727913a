package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A validation of a technical policy a stage asks for. A required validation must pass before
 * an artifact is promoted out of the stage.
 */
public class ValidationDefinitionData extends StateDefinitionData implements ValidationData {

    private static final long serialVersionUID = 1L;

    private Uuid technicalPolicyUuid;
    private Boolean required = Boolean.TRUE;
    private transient String policyName;
    private transient String policyDescription;

    /**
     * Validations are made when an artifact enters the stage.
     */
    public boolean isPromotionData() {
        return false;
    }

    protected RuntimeData newRuntimeData() {
        return new ValidationRuntimeData();
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public void setTechnicalPolicyUuid(Uuid technicalPolicyUuid) {
        this.technicalPolicyUuid = technicalPolicyUuid;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }
}
