package com.hp.systinet.platform.lifecycle.manualtask.dao;

import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.manualtask.TaskState;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO interface for Manual Task objects.
 */
public interface ManualTaskDao {
    /**
     * Returns all manual task data for given tree.
     * @param rootArtifactUuid - uuid of the tree root artifact
     * @return list of manual task data
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid);


    /**
     * Returns tracked manual tasks for given artifact and state which are not approved yet.
     * @param artifactUuid         Uuid - uuid of the artifact
     * @param governanceOperation Category - governance operation state
     * @return list of manual task data
     */
    public List<ManualTaskData> findNonApprovedTrackedManualTasks(Uuid artifactUuid, Category governanceOperation);

    /**
     * Returns manual task data for given tree in given state.
     * @param rootArtifactUuid - uuid of the tree root artifact
     * @param state - state of the requested tasks
     * @return list of manual task data
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid, Category state);

    /**
     * Returns manual task data for given tree in given state.
     * @param rootArtifactUuid - uuid of the tree root artifact
     * @param state - state of the requested tasks
     * @return list of manual task data
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid, TaskState state);

    /**
     * Returns all manual task data in given state.
     * @param state - state of the requested tasks
     * @return paginated manual task data
     */
    public PaginatedResult<ManualTaskData> findAllManualTasks(TaskState state, Pagination pagination);

    /**
     * Get pending tasks count of tasks for trees with rootArtifactUuids root uuids,
     * map key is the root uuid or trees, value is count
     * @param rootArtifactUuids - set of root uuids of trees for which pending tasks count is requested
     * @return count of pending tasks per tree
     */
    public Map<Uuid, Long> getPendingRequestsCount(Set<Uuid> rootArtifactUuids);

    /**
     * Get pending manual tasks count for trees with rootArtifactUuids root uuids.
     * @param rootArtifactUuids - set of root uuids of trees for which pending tasks count is requested
     * @return count of pending manual tasks per tree
     */
    public Map<Uuid, Long> getPendingManualTasksCount(Set<Uuid> rootArtifactUuids);
    /**
    * Return list of {@link ManualTaskStateData} which belongs to state.
    * If order == null all ManualTaskStateData are returned in list
    * else only ManualTaskStateData with given order number are return
    */
    public List<ManualTaskStateData> getTasks(GovernanceProcess process, Category state, Integer order);

    /**
    * Delete ManualTaskStateData with ID id.
    */
    public void removeTask(Long id);

    /**
     * Delete persistent ManualTaskStateData
     * @param task
     */
    public void removeTask(ManualTaskStateData task);

    /**
     * Add or save task
     * @param task - task to add
     */
    public void addTask(ManualTaskStateData task);

    /**
     * Return ManualTaskStateData with ID id.
     */
    public ManualTaskStateData getManualTask(Long id);

}
