package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A manual task of one artifact in its stage. It blocks the start of a promotion until an
 * assignee completes it.
 */
public class ManualTaskData extends RuntimeData {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer order;
    private Uuid technicalPolicyUuid;
    private Date approvalDate;
    private String approverUserName;
    private Set<Principal> assigneeSet = new HashSet<Principal>();
    private Set<ValidationRuntimeData> validation = new HashSet<ValidationRuntimeData>();

    /**
     * A task entering a stage is not completed.
     */
    public void nextStageSelected() {
        setCanPromote(Boolean.FALSE);
        setCanStartPromotion(Boolean.FALSE);
        setApprovalDate(null);
        setApproverUserName(null);
    }

    /**
     * Takes over name, order, policy and assignees of the changed task definition.
     */
    public void update(StateDefinitionData definition) {
        super.update(definition);
        ManualTaskStateData task = (ManualTaskStateData) definition;
        setName(task.getName());
        setOrder(task.getOrder());
        setTechnicalPolicyUuid(task.getTechnicalPolicyUuid());
        assigneeSet.clear();
        if (task.getAssigneeSet() != null) {
            for (com.hp.systinet.security.role.Principal principal : task.getAssigneeSet()) {
                Principal assignee = new Principal();
                assignee.setPrincipalCategory(principal.getPrincipalCategory().getCategory());
                assignee.setPrincipalName(principal.getPrincipalName());
                assignee.setTaskId(getId());
                assigneeSet.add(assignee);
            }
        }
    }

    /**
     * The copy has copies of the assignees and no validations.
     */
    protected RuntimeData copy() {
        ManualTaskData copy = (ManualTaskData) super.copy();
        copy.assigneeSet = new HashSet<Principal>();
        for (Principal principal : assigneeSet) {
            Principal assignee = new Principal();
            assignee.setPrincipalCategory(principal.getPrincipalCategory());
            assignee.setPrincipalName(principal.getPrincipalName());
            copy.assigneeSet.add(assignee);
        }
        copy.validation = new HashSet<ValidationRuntimeData>();
        return copy;
    }

    /**
     * The validation of the task's technical policy, or null when none was scheduled.
     */
    public ValidationRuntimeData getValidationRuntimeData() {
        return validation.isEmpty() ? null : validation.iterator().next();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
     * When the task was completed, or null.
     */
    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(Date approvalDate) {
        this.approvalDate = approvalDate;
    }

    /**
     * Who completed the task, or null.
     */
    public String getApproverUserName() {
        return approverUserName;
    }

    public void setApproverUserName(String approverUserName) {
        this.approverUserName = approverUserName;
    }

    /**
     * Who may complete the task (mutable); empty means anybody with write access.
     */
    public Set<Principal> getAssigneeSet() {
        return assigneeSet;
    }

    public void setAssigneeSet(Set<Principal> assigneeSet) {
        this.assigneeSet = assigneeSet;
    }

    /**
     * The validations of the task's technical policy.
     */
    public Set<ValidationRuntimeData> getValidation() {
        return validation;
    }

    public void setValidation(Set<ValidationRuntimeData> validation) {
        this.validation = validation;
    }
}
