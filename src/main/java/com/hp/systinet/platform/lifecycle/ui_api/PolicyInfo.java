package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Set;

import org.systinet.policy.client.model.ResultCode;

/**
 * The state of one technical policy over a governance tree: its result, the artifact types
 * validated and the validations.
 */
public class PolicyInfo {

    private final TechnicalPolicyBean policy;
    private final Set<String> artifactTypes;
    private final ResultCode resultCode;
    private final Set<Uuid> validationUuids;
    private Set<ValidationRuntimeData> runtimeData;
    private boolean running;
    private Boolean required;

    /**
     * Info of the policy.
     */
    public PolicyInfo(TechnicalPolicyBean policy, Set<String> artifactTypes, ResultCode resultCode,
            Set<Uuid> validationUuids) {
        this.policy = policy;
        this.artifactTypes = artifactTypes;
        this.resultCode = resultCode;
        this.validationUuids = validationUuids;
    }

    /** The policy. */
    public TechnicalPolicyBean getPolicy() {
        return policy;
    }

    /** The artifact types validated. */
    public Set<String> getArtifactTypes() {
        return artifactTypes;
    }

    /** The combined result of the validations. */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /** The validations (running or last). */
    public Set<Uuid> getValidationUuids() {
        return validationUuids;
    }

    /** The validation runtime data of the policy. */
    public Set<ValidationRuntimeData> getRuntimeData() {
        return runtimeData;
    }

    /** Sets the validation runtime data of the policy. */
    public void setRuntimeData(Set<ValidationRuntimeData> runtimeData) {
        this.runtimeData = runtimeData;
    }

    /** True while a validation runs. */
    public boolean isRunning() {
        return running;
    }

    /** Sets whether a validation runs. */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /** True if the policy must be met to promote. */
    public Boolean getRequired() {
        return required;
    }

    /** Sets whether the policy must be met to promote. */
    public void setRequired(Boolean required) {
        this.required = required;
    }
}
