package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.exceptions.CannotApproveTrackedManualTaskException;
import com.hp.systinet.platform.lifecycle.exceptions.TaskIsNotTrackedException;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manual tasks: their definitions in the stages of processes and their runtime data on governed
 * artifacts, which users approve.
 */
public interface ManualTaskApi {

    /**
     * The artifact's tasks of the promotion, or of the stage when promotionUuid is null.
     */
    public List<ManualTaskData> findManualTaskForArtifact(Uuid artifactUuid, Uuid promotionUuid, Category state);

    /**
     * True if the current user may approve the task (he may manage the artifact's governance).
     */
    public Boolean canUserApproveTrackedManualTask(ManualTaskData manualTask) throws TaskIsNotTrackedException,
            CannotApproveTrackedManualTaskException;

    /**
     * Approves or rejects the task as the current user.
     *
     * @see #approveTrackedManualTask(Uuid, Boolean)
     */
    public Boolean approveTrackedManualTask(ManualTaskData manualTask, Boolean approve);

    /**
     * Approves or rejects the task with the given base uuid as the current user. A task with a
     * technical policy is not approved at once: a validation of the policy is scheduled instead.
     *
     * @return true if the task was approved or rejected, false if only a validation was scheduled
     * @throws CannotApproveTrackedManualTaskException when the user may not approve the task
     */
    public Boolean approveTrackedManualTask(Uuid baseUuid, Boolean approve)
            throws CannotApproveTrackedManualTaskException;

    /**
     * The tasks of the tree with the given root.
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid);

    /**
     * The current tasks of the tree in the given completion state that the current user is
     * assigned to.
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid, TaskState state);

    /**
     * The tasks of the tree for the given stage.
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid, Category state);

    /**
     * A page of all current tasks in the given completion state that the current user is assigned
     * to.
     */
    public PaginatedResult<ManualTaskData> findAllManualTasks(TaskState state, Pagination pagination);

    /**
     * Number of pending approval requests per tree root.
     */
    public Map<Uuid, Long> getPendingRequestsCount(Set<Uuid> rootArtifactUuids);

    /**
     * Number of pending manual tasks per tree root.
     */
    public Map<Uuid, Long> getPendingManualTasksCount(Set<Uuid> rootArtifactUuids);

    /**
     * The task with the given base uuid, or null.
     */
    public ManualTaskData getManualTask(Uuid baseUuid);

    /**
     * The task with the given id, or null.
     */
    public ManualTaskData getManualTask(Long taskId);

    /**
     * The artifact's tracked tasks of the stage that are not approved yet.
     */
    public List<ManualTaskData> findNonApprovedTrackedManualTasks(Uuid artifactUuid, Category state);

    /**
     * The task definitions of the stage of the process, in their order.
     */
    public List<ManualTaskStateData> getTasks(GovernanceProcess process, Category state);

    /**
     * The task definition of the stage with the given order, or null.
     */
    public ManualTaskStateData getTask(GovernanceProcess process, Category state, Integer order);

    /**
     * The task definition with the given id, or null.
     */
    public ManualTaskStateData getManualTaskStateDataById(Long taskId);

    /**
     * Adds the task definition at the end of the stage's tasks; governance process administrators
     * only.
     */
    public void addTask(GovernanceProcess process, Category state, ManualTaskStateData task);

    /**
     * Removes the task definition from the stage and renumbers the rest; governance process
     * administrators only.
     */
    public void removeTask(GovernanceProcess process, Category state, Long taskId);

    /**
     * Orders the stage's task definitions as the list of their ids.
     */
    public void setNewTaskOrder(GovernanceProcess process, Category state, List<Long> orderedTaskIds);
}
