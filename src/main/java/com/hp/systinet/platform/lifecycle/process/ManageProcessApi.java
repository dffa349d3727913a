package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

/**
 * Manages governance processes and the process or stage governed artifacts are in.
 */
public interface ManageProcessApi {

    /**
     * Moves the governed tree of the artifact to the process, keeping its stage.
     *
     * @see #changeGovernanceProcess(Uuid, GovernanceProcess, boolean)
     */
    public boolean changeGovernanceProcess(Uuid artifactUuid, GovernanceProcess process);

    /**
     * Moves the governed tree of the artifact to the process, in the process's first stage when
     * useFirstStage, else in its current stage. Runs the leaving-stage actions, re-governs the
     * tree and writes a MANAGED history record for each member.
     *
     * @return false when the process does not suit the artifact or the tree is in transition
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException when
     *         the caller may not manage the artifact's governance
     * @throws LifecycleException when the artifact is not governed or in transition
     */
    public boolean changeGovernanceProcess(Uuid artifactUuid, GovernanceProcess process, boolean useFirstStage);

    /**
     * As a governance process administrator, puts the (root) artifact into the stage of the
     * process; a null process keeps the current one, a null stage keeps the current one or takes
     * the process's first. When approved, the stage is approved at once for the current revisions.
     *
     * @return false when nothing could be set or the process does not suit the artifact
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException when
     *         the caller is not a governance process administrator of the artifact's domain
     * @throws LifecycleException when the artifact is in transition or not a root
     */
    public boolean changeStageOrProcess(Uuid artifactUuid, GovernanceProcess process, Category state, boolean approved);

    /**
     * Deletes a process no artifact uses; audited.
     *
     * @return false when the process does not exist or is used
     * @throws LifecycleException when the caller is not a governance process administrator
     */
    public Boolean deleteProcess(Long processId) throws LifecycleException;

    /**
     * Saves a copy of the process and returns its id.
     */
    public Long cloneProcess(Long id);

    /**
     * Validates and saves the process; audited. Only a governance process administrator may.
     *
     * @throws LifecycleException when the process is not valid
     */
    public void saveOrUpdateProcess(GovernanceProcess process) throws LifecycleException;

    /**
     * As {@link #saveOrUpdateProcess(GovernanceProcess)}, merging a detached process into the
     * stored one.
     */
    public void mergeProcess(GovernanceProcess process) throws LifecycleException;

    /**
     * Makes the process available (not deprecated) and saves it.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException when
     *         the process has no stages
     */
    public void publishAndSaveProcess(GovernanceProcess process);

    /**
     * Makes the process with the given id available and saves it.
     */
    public void publishAndSaveProcess(Long processId);

    /**
     * Deprecates an available process; false if it was not available.
     */
    public Boolean deprecateAndSaveProcess(Long processId);

    /**
     * Sets the process and stage of each artifact, governing it first if needed; one result per
     * artifact.
     *
     * @param approved approve the stage for the current revisions
     * @param ignoreGoverned leave governed artifacts as they are and report them GOVERNED
     */
    public List<GovernanceResult> setGovernanceProcessAndStageWithResult(List<Uuid> uuids, GovernanceProcess process,
            Category state, boolean approved, boolean ignoreGoverned);

    /**
     * Sets the process of each artifact, governing it first if needed; one result per artifact.
     *
     * @param ignoreGoverned leave governed artifacts as they are and report them GOVERNED
     */
    public List<GovernanceResult> setGovernanceProcessWithResult(List<Uuid> uuids, GovernanceProcess process,
            boolean ignoreGoverned);
}
