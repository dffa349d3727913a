package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;

/**
 * Puts artifacts under governance and takes them out of it.
 */
public interface ManageGovernanceApi {

    /**
     * Governs the artifact by the process with the given id.
     *
     * @see #governArtifact(ArtifactBase, GovernanceProcess)
     */
    public GovernanceRecord governArtifact(Uuid artifactUuid, Long processId) throws LifecycleException;

    /**
     * Governs the artifact by the process, in its first stage; the related artifacts join its tree.
     *
     * @throws LifecycleException when the process does not suit the artifact's type, an evaluator
     *         refuses the artifact, or it is already governed
     */
    public GovernanceRecord governArtifact(ArtifactBase artifact, GovernanceProcess process) throws LifecycleException;

    /**
     * Ungoverns the artifact and its subtree, cancelling a pending approval first.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException when
     *         the caller may not manage the artifact's governance
     */
    public void ungovernArtifactWithSubtree(Uuid artifactUuid);

    /**
     * Saves the history record.
     */
    public void saveOrUpdateGovernanceHistoryRecord(GovernanceHistoryRecord record);

    /**
     * Saves the governance record.
     */
    public void saveOrUpdateGovernanceRecord(GovernanceRecord record);

    /**
     * Ends a skip of default governance made on this thread by {@link #skipDefaultGovernance(Uuid)}.
     *
     * @throws LifecycleException when the artifact was not skipped
     */
    public void allowDefaultGovernance(Uuid artifactUuid) throws LifecycleException;

    /**
     * Skips default governance of the artifact on this thread until it is allowed again.
     */
    public void skipDefaultGovernance(Uuid artifactUuid);

    /**
     * Governs each artifact by its default process; one result per artifact.
     */
    public List<GovernanceResult> governArtifacts(List<Uuid> uuids);

    /**
     * Governs the artifact by its default process and tells how it went.
     */
    public GovernanceResult defaultGovernanceWithResult(Uuid uuid);

    /**
     * Ungoverns each artifact with its subtree; one result per artifact.
     */
    public List<GovernanceResult> ungovernArtifactsWithSubtree(List<Uuid> uuids);
}
