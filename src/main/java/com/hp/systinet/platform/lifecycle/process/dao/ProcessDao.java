package com.hp.systinet.platform.lifecycle.process.dao;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Data access for governance processes and their states. Methods that return whole processes may
 * hand back objects detached from the session, so callers save changes explicitly.
 */
public interface ProcessDao {
    /**
     * Save process into DB
     *
     * @param process
     */
	void saveOrUpdateProcess(GovernanceProcess process);

	/**
	 * Just as saveOrUpdateProcess, but swallows any object state problems.
	 *
	 * @param process
	 */
	void mergeProcess(GovernanceProcess process);


    /**
     * Checks if a given process is associated with some records
     *
     * @param processId
     * @return
     */
    public boolean isAssociated(Long processId);

    /**
     * Deleted a process on given Id
     *
     * @param processId
     */
    public void deleteProcess(Long processId);

    /**
     * Returns only the process's base UUID, without loading the process, or null when no process
     * has this id.
     */
    Uuid getGovernanceProcessUuid(Long processId);

    /**
     * Returns available, non-deprecated processes whose primary artifact type is one of the given
     * types or their parents, sorted by name. When defaultOnly is true, only default processes are
     * returned.
     */
    List<GovernanceProcess> findGovernanceProcessForPrimaryArtifacts(Collection<ArtifactType> primaryArtifacts, boolean defaultOnly) throws IllegalStateException;

    /**
     * Finds Governance Process
     *
     * @param processId
     * @return
     */
    public GovernanceProcess getProcess(Long processId);

    /**
     * Finds Governance Process
     *
     * @param processUuid
     * @return
     */
    public GovernanceProcess getProcess(Uuid processUuid);

    /**
     * Returns all processes from the database.
     * @return All process descriptions in the system.
     */
    public List<GovernanceProcess> getAllProcesses();

    /**
     * Returns information about given Process Desription from given ID
     *
     * @param processUUID
     * @return
     */
    public GovernanceProcess getProcessInfo(Uuid processUUID);

    /**
     * Returns information about given Process Desription from given ID
     *
     * @param id
     * @return
     */
    public GovernanceProcess getProcessInfo(Long id);

    /**
     * Returns paginated collection of processes filtered by the given primary artifact type
     * and search phrase and ordered by specified property,
     *
     * @param primaryArtifactType
     * @param filter
     * @param orderProperty
     * @param pagination
     * @return
     */
    public PaginatedResult<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(
            ArtifactType primaryArtifactType, StringPropertyFilter filter, Order orderProperty,
            Pagination pagination);

    /**
     * Returns default processes for the type whose negative requirements equal the given set and
     * whose positive requirements cover the same taxonomies as the given ones.
     */
    public List<GovernanceProcess> getSameDefaultProcess(ArtifactType primaryArtifactType,
            Set<Category> positiveRequirements, Set<Category> negativeRequirements);

    /**
     * Returns the state of the process with the given category, or null when there is none.
     */
    GovernanceState getGovernanceState(Long processId, Category stateCategory);
}
