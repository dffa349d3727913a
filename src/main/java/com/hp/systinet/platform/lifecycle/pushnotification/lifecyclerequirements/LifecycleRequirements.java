/*
 * Mutable holder of lifecycle requirement data for notifications: manual tasks, validations, the
 * approval response, and voters, with user, group and role voter entries in separate lists. The
 * task, validation and three voter-entry lists start empty, while waitingVoters, the approval and
 * the rejecting voter start null. Getters return the stored lists themselves, so callers who
 * change them change this object's state.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements;

import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRequirements {
	
	private List<ManualTaskData> tasks = new ArrayList<ManualTaskData>();
	private List<ValidationRuntimeData> validations = new ArrayList<ValidationRuntimeData>();
	private ApprovalResponse approvalData;
	/**
	 * The totals are stored apart from the lists and may differ from their sizes; nothing here
	 * keeps them in step.
	 */
	private long tasksTotal;
	private long validationsTotal;
	/**
	 * Unlike the other lists this one has no initial value, so it stays null until set.
	 */
	private List<WaitingVoter> waitingVoters;
    private List<VoterEntry> userVotersEntries = new ArrayList<VoterEntry>();
    private List<MultiVoterEntry> groupVotersEntries = new ArrayList<MultiVoterEntry>();
    private List<MultiVoterEntry> roleVotersEntries = new ArrayList<MultiVoterEntry>();

    private RejectingVoter rejectingVoter;
	
	public List<ManualTaskData> getTasks() {
		return tasks;
	}
	
	/**
	 * Setters store the given list as is, so passing null replaces the initial empty list with
	 * null.
	 */
	public void setTasks(List<ManualTaskData> tasks) {
		this.tasks = tasks;
	}
	
	public List<ValidationRuntimeData> getValidations() {
		return validations;
	}
	
	public void setValidations(List<ValidationRuntimeData> validations) {
		this.validations = validations;
	}

	/**
	 * getApproval and setApproval share the approvalData field with getApprovalData and
	 * setApprovalData, so either pair reads and writes the same value.
	 */
	public ApprovalResponse getApproval() {
		return approvalData;
	}

	public void setApproval(ApprovalResponse approvalData) {
		this.approvalData = approvalData;
	}

	public long getTasksTotal() {
		return tasksTotal;
	}
	
	public void setTasksTotal(long tasksCount) {
		this.tasksTotal = tasksCount;
	}
	
	public long getValidationsTotal() {
		return validationsTotal;
	}
	
	public void setValidationsTotal(long validationsCount) {
		this.validationsTotal = validationsCount;
	}

	public List<WaitingVoter> getWaitingVoters() {
		return waitingVoters;
	}

	public void setWaitingVoters(List<WaitingVoter> waitingVoters) {
		this.waitingVoters = waitingVoters;
	}

    public List<VoterEntry> getUserVotersEntries() {
        return userVotersEntries;
    }

    public void setUserVotersEntries(List<VoterEntry> userVotersEntries) {
        this.userVotersEntries = userVotersEntries;
    }

    public ApprovalResponse getApprovalData() {
        return approvalData;
    }

    public void setApprovalData(ApprovalResponse approvalData) {
        this.approvalData = approvalData;
    }

    public List<MultiVoterEntry> getGroupVotersEntries() {
        return groupVotersEntries;
    }

    public void setGroupVotersEntries(List<MultiVoterEntry> groupVotersEntries) {
        this.groupVotersEntries = groupVotersEntries;
    }

    public List<MultiVoterEntry> getRoleVotersEntries() {
        return roleVotersEntries;
    }

    public void setRoleVotersEntries(List<MultiVoterEntry> roleVotersEntries) {
        this.roleVotersEntries = roleVotersEntries;
    }

    public RejectingVoter getRejectingVoter() {
        return rejectingVoter;
    }

    public void setRejectingVoter(RejectingVoter rejectingVoter) {
        this.rejectingVoter = rejectingVoter;
    }
}
