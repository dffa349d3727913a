package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import org.systinet.policy.client.model.ResultCode;

/**
 * The validation of a technical policy for one artifact: of a stage, or of a manual task. The
 * policy manager reports each result as the ordinal of its {@link ResultCode}. A required
 * validation blocks the promotion until it passes.
 */
public class ValidationRuntimeData extends RuntimeData implements ValidationData {

    private static final long serialVersionUID = 1L;

    private Uuid technicalPolicyUuid;
    private Boolean required = Boolean.TRUE;
    private Integer lastValidationStatus;
    private Uuid lastValidationUuid;
    private Uuid validationUuid;
    private Long taskId;
    private transient String policyName;
    private transient String policyDescription;

    public ValidationRuntimeData() {
    }

    /**
     * The validation of a manual task's policy, in the record's current stage. It is required
     * and not passed yet.
     */
    public ValidationRuntimeData(GovernanceRecord record, Uuid technicalPolicyUuid, Long taskId) {
        setGovernanceRecord(record);
        setState(record.getState());
        this.technicalPolicyUuid = technicalPolicyUuid;
        this.taskId = taskId;
        nextStageSelected();
    }

    /**
     * A required validation blocks the promotion until it passes; results of the previous stage
     * are dropped.
     */
    public void nextStageSelected() {
        boolean blocking = Boolean.TRUE.equals(required);
        setCanPromote(!blocking);
        setCanStartPromotion(!blocking);
        lastValidationStatus = null;
        lastValidationUuid = null;
        validationUuid = null;
    }

    /**
     * Takes over the policy and the required flag of the changed definition.
     */
    public void update(StateDefinitionData definition) {
        super.update(definition);
        ValidationDefinitionData validation = (ValidationDefinitionData) definition;
        setTechnicalPolicyUuid(validation.getTechnicalPolicyUuid());
        setRequired(validation.getRequired());
    }

    /**
     * True while a validation is running.
     */
    public boolean isValidationRunning() {
        return validationUuid != null;
    }

    /**
     * The last result, or null when the policy was not validated yet.
     */
    public ResultCode getLastValidationStatusAsEnum() {
        return lastValidationStatus == null ? null : ResultCode.values()[lastValidationStatus.intValue()];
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

    /**
     * The ordinal of the last {@link ResultCode}, or null.
     */
    public Integer getLastValidationStatus() {
        return lastValidationStatus;
    }

    public void setLastValidationStatus(Integer lastValidationStatus) {
        this.lastValidationStatus = lastValidationStatus;
    }

    public Uuid getLastValidationUuid() {
        return lastValidationUuid;
    }

    public void setLastValidationUuid(Uuid lastValidationUuid) {
        this.lastValidationUuid = lastValidationUuid;
    }

    /**
     * The running validation, or null.
     */
    public Uuid getValidationUuid() {
        return validationUuid;
    }

    public void setValidationUuid(Uuid validationUuid) {
        this.validationUuid = validationUuid;
    }

    /**
     * The id of the manual task datum the validation belongs to; null for a stage validation.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }
}
