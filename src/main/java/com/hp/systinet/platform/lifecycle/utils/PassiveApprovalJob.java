/*
 * Scheduled job that approves every pending approval whose passive vote has expired, by delegating
 * to the passive approval tool. It then returns a result with the same message either way. The
 * result code is 3 when the job was stopped and 111 otherwise.
 */
package com.hp.systinet.platform.lifecycle.utils;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.tool.ToolException;
import com.systinet.platform.tool.job.AbstractJob;
import com.systinet.platform.tool.job.Job;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job, which runs passive approval tool
 */
public class PassiveApprovalJob extends AbstractJob {

    @Autowired private PassiveApprovalTool passiveApprovalTool;

    public Job.Result process(final List<Job.JobParameter> jobParameter, final Iterable<Uuid> selectedArtifactsUuids)
            throws ToolException {
        passiveApprovalTool.approveAllExpiredPassiveApprovals();
        // isStopped is checked only after the tool call has returned, so the stop flag changes
        // just the result code and not the work already done.
        if (isStopped()) {
            return new Job.Result(3, "All passive approval requests were approved.");
        } else {
            return new Job.Result(111, "All passive approval requests were approved.");
        }
    }
}
