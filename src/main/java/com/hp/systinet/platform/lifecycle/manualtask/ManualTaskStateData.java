package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.role.Principal;

import java.util.HashSet;
import java.util.Set;

/**
 * A task a stage asks people to do before an artifact is promoted out of it. With a technical
 * policy, completing the task runs a validation of the policy first.
 */
public class ManualTaskStateData extends StateDefinitionData {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer order;
    private Uuid technicalPolicyUuid;
    private Set<Principal> assigneeSet = new HashSet<Principal>();

    /**
     * Tasks are made when an artifact enters the stage.
     */
    public boolean isPromotionData() {
        return false;
    }

    protected RuntimeData newRuntimeData() {
        return new ManualTaskData();
    }

    protected StateDefinitionData copy() {
        ManualTaskStateData copy = (ManualTaskStateData) super.copy();
        copy.assigneeSet = assigneeSet == null ? null : new HashSet<Principal>(assigneeSet);
        return copy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The position of the task among the tasks of its stage, from 1.
     */
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public void setTechnicalPolicyUuid(Uuid technicalPolicyUuid) {
        this.technicalPolicyUuid = technicalPolicyUuid;
    }

    /**
     * Who may complete the task (mutable); nobody given means anybody with write access.
     */
    public Set<Principal> getAssigneeSet() {
        return assigneeSet;
    }

    public void setAssigneeSet(Set<Principal> assigneeSet) {
        this.assigneeSet = assigneeSet;
    }
}
