/*
 * Provides the manual-task API as a Spring service whose methods all run in a read-write
 * transaction, joining one if it is already open. Queries are passed to LifecycleDao (runtime task
 * data by uuid or id) or ManualTaskDao (tree, state and count queries, and task definitions).
 * Approving a tracked task first asks LifecycleCommonPrivateApi whether the current user may
 * govern the task's artifact. The task is then either approved or rejected and saved, or, when it
 * has a technical policy, handed to ValidationApi. The add, remove and reorder methods require the
 * process-administrator role and keep each stage's task definitions numbered by their order field.
 */
package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.exceptions.CannotApproveTrackedManualTaskException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.exceptions.TaskIsNotTrackedException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.manualtask.dao.ManualTaskDao;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.validation.ValidationApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.security.util.SecurityEnforcementUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of Manual Task API.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ManualTaskApiImpl implements ManualTaskApi {

    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private ManualTaskDao manualTaskDao;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    /**
     * Optional bean that stays null when no ValidationApi exists; only the technical-policy branch
     * of approveTrackedManualTask uses it.
     */
    @Autowired(required = false)
    private ValidationApi validationApi;

    /**
     * Every debug message is built inside an isDebugEnabled check, so its string concatenation
     * costs nothing when debug logging is off.
     */
    private static final Log logger = LogFactory.getLog(ManualTaskApiImpl.class);

    /**
     * @see com.hp.systinet.platform.lifecycle.manualtask.ManualTaskApi#findManualTaskForArtifact(com.hp.systinet.repository.sdm.properties.Uuid,
     *      com.hp.systinet.repository.sdm.properties.Uuid,
     *      com.hp.systinet.repository.sdm.propertytypes.Category)
     */
    public List<ManualTaskData> findManualTaskForArtifact(Uuid artifactUuid, Uuid promotionUuid, Category state) {

        if (logger.isDebugEnabled()) {
            logger.debug("Find manual task for governance record with artifact id " + artifactUuid);
        }

        // A promotion uuid takes precedence and the state is then ignored; the state is used only
        // when promotionUuid is null.
        if (promotionUuid != null) {
            return lifecycleDao.getRuntimeData(artifactUuid, promotionUuid, ManualTaskData.class);
        } else {
            return lifecycleDao.getRuntimeData(artifactUuid, state, ManualTaskData.class);
        }
    }

    /**
     * @see ManualTaskApi#canUserApproveTrackedManualTask(ManualTaskData)
     */
    public Boolean canUserApproveTrackedManualTask(ManualTaskData manualTask) throws TaskIsNotTrackedException,
            CannotApproveTrackedManualTaskException {

        if (logger.isDebugEnabled()) {
            logger.debug("Can user [" + SecurityContext.current().getName() + "] approve tracked manual task ["
                    + manualTask + "]");
        }

        // The answer depends only on the current user's governance permission on the task's
        // artifact, not on the task itself, so manualTask and its governance record must be
        // non-null.
        return lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(manualTask.getGovernanceRecord()
                .getArtifactUuid());
    }

    /**
     * @see ManualTaskApi#approveTrackedManualTask(ManualTaskData,Boolean)
     */
    public Boolean approveTrackedManualTask(ManualTaskData manualTask, Boolean approve) {

        // Only the base uuid of the passed object is used; the other overload looks the task up
        // again.
        return this.approveTrackedManualTask(manualTask.getBaseUuid(), approve);
    }

    /**
     * @throws CannotApproveTrackedManualTaskException
     * @see ManualTaskApi#approveTrackedManualTask(Uuid,Boolean)
     */
    public Boolean approveTrackedManualTask(Uuid baseUuid, Boolean approve)
            throws CannotApproveTrackedManualTaskException {

        // The caller's name is read once and recorded as the approver on every permitted path.
        String currentUserName = SecurityContext.current().getName();

        ManualTaskData manualTask = lifecycleDao.getRuntimeData(baseUuid, ManualTaskData.class);

        if (logger.isDebugEnabled()) {
            logger.debug("Approve tracked manual task " + manualTask + " for user [" + currentUserName + "]");
        }

        // A failed permission check ends in CannotApproveTrackedManualTaskException carrying the
        // task id, and nothing is changed.
        if ( canUserApproveTrackedManualTask(manualTask) ) {
            // The approver name is set before branching, so it is recorded for a rejection and for
            // a scheduled validation as well.
            manualTask.setApproverUserName(currentUserName);
            // With a technical policy, approval only schedules a validation; the task is not approved yet.
            if (manualTask.getTechnicalPolicyUuid() != null && approve) {
                // Existing validation runtime data is reused; otherwise new data is built from the
                // governance record, the policy uuid and the task id.
                ValidationRuntimeData vrd = manualTask.getValidationRuntimeData();

                if ( vrd == null ) {
                    vrd = new ValidationRuntimeData(manualTask.getGovernanceRecord(),
                            manualTask.getTechnicalPolicyUuid(), manualTask.getId());
                }

                // Validation runs with user priority, and FALSE tells the caller that the decision
                // was not applied yet.
                validationApi.scheduleValidation(Collections.singletonList(vrd), ValidationApi.ValidationPriority.USER);
                return Boolean.FALSE;

            } else { // approve or reject directly
                // approve must be non-null, since it is unboxed here and in the policy check. A
                // single flag sets both the promote and the start-promotion permission.
                manualTask.setCanPromote(approve);
                manualTask.setCanStartPromotion(approve);
                // The approval date is set to now on approval and cleared on rejection, so a
                // rejected task never keeps an old date.
                if ( approve ) {
                    manualTask.setApprovalDate(new Date());
                } else {
                    manualTask.setApprovalDate(null);
                }
                // The decision is saved in this transaction, and TRUE tells the caller it took
                // effect at once.
                lifecycleDao.saveOrUpdateGovernanceData(manualTask);
                return Boolean.TRUE;
            }
        } else {
            logger.debug("User cannot approve tracked manual task.");
            throw new CannotApproveTrackedManualTaskException(
                    new L10nLifecycle("user_cannot_approve_tracked_task").arg(manualTask.getId()));
        }

    }

    /**
     * @see ManualTaskApi#findManualTasksForTree(Uuid)
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Find manual tasks for tree with root uuid " + rootArtifactUuid);
        }

        return manualTaskDao.findManualTasksForTree(rootArtifactUuid);
    }

    /**
     * @see ManualTaskApi#findManualTasksForTree(Uuid,TaskState)
     */
    public List<ManualTaskData> findManualTasksForTree(@NotNull Uuid rootArtifactUuid, @NotNull TaskState state) {
        return manualTaskDao.findManualTasksForTree(rootArtifactUuid, state);
    }

    /**
     * @see ManualTaskApi#findAllManualTasks(TaskState,Pagination)
     */
    public PaginatedResult<ManualTaskData> findAllManualTasks(@NotNull TaskState state, Pagination pagination) {
        return manualTaskDao.findAllManualTasks(state, pagination);
    }

    /**
     * @see ManualTaskApi#getPendingRequestsCount(java.util.Set)
     */
    public Map<Uuid, Long> getPendingRequestsCount(Set<Uuid> rootArtifactUuids) {
        // Both count methods return maps keyed by root artifact uuid, one entry per tree.
        return manualTaskDao.getPendingRequestsCount(rootArtifactUuids);
    }

    /**
     * @see ManualTaskApi#getPendingManualTasksCount(java.util.Set)
     */
    public Map<Uuid, Long> getPendingManualTasksCount(Set<Uuid> rootArtifactUuids) {
        return manualTaskDao.getPendingManualTasksCount(rootArtifactUuids);
    }

    /**
     * @see ManualTaskApi#getManualTask(Uuid)
     */
    public ManualTaskData getManualTask(Uuid baseUuid) {
        // The two getManualTask overloads look a task up by its base uuid or by its numeric id.
        return lifecycleDao.getRuntimeData(baseUuid, ManualTaskData.class);
    }

    /**
     * @see ManualTaskApi#getManualTask(Long)
     */
    public ManualTaskData getManualTask(Long taskId) {
        return lifecycleDao.getRuntimeData(taskId, ManualTaskData.class);
    }

    public List<ManualTaskData> findNonApprovedTrackedManualTasks(Uuid artifactUuid, Category state) {

        // The list returned by the DAO must be non-null, because its size is read when debug
        // logging is on.
        List<ManualTaskData> data = manualTaskDao.findNonApprovedTrackedManualTasks(artifactUuid, state);
        if (logger.isDebugEnabled()) {
            logger.debug("Found [" + data.size() + "] non-approved tracked manual tasks for artifact [" + artifactUuid
                    + "]");
        }

        return data;
    }

    /**
     * state must be non-null whenever debug logging is enabled, since its value is read for the
     * message.
     */
    public List<ManualTaskData> findManualTasksForTree(Uuid rootArtifactUuid, Category state) {
        if (logger.isDebugEnabled()) {
            logger.debug("Find manual tasks for tree with root uuid " + rootArtifactUuid + " and state="
                    + state.getVal());
        }
        return manualTaskDao.findManualTasksForTree(rootArtifactUuid, state);
    }

    /**
     * @see ManualTaskApi#getTasks(GovernanceProcess,Category)
     */
    public List<ManualTaskStateData> getTasks(GovernanceProcess process, Category state) {
        // A null order asks the DAO for every task definition of the state rather than those with
        // one order number.
        return getTasks(process, state, null);
    }

    /**
     * @see ManualTaskApi#getTask(GovernanceProcess,Category,Integer)
     */
    public ManualTaskStateData getTask(GovernanceProcess process, Category state, Integer order) {
        List<ManualTaskStateData> dataList = manualTaskDao.getTasks(process, state, order);
        // Returns the first definition with the given order, or null when none has it.
        return (dataList.size() > 0) ? dataList.get(0) : null;
    }

    private List<ManualTaskStateData> getTasks(GovernanceProcess process, Category state, Integer order) {
        return manualTaskDao.getTasks(process, state, order);
    }

    /**
     * @see ManualTaskApi#getManualTaskStateDataById(Long)
     */
    public ManualTaskStateData getManualTaskStateDataById(Long taskId) {
        return manualTaskDao.getManualTask(taskId);
    }

    /**
     * @see ManualTaskApi#addTask(GovernanceProcess,Category,ManualTaskStateData)
     */
    public void addTask(GovernanceProcess process, Category state, ManualTaskStateData task) {

        // Checked before anything is read, as in removeTask and setNewTaskOrder, so a caller
        // without the role changes nothing.
        SecurityEnforcementUtil.requireRole("GovernanceProcessAdministrator", "topLevelDomain");

        List<ManualTaskStateData> tasks = getTasks(process, state);

        // A state missing from the process is rejected here, before the new task gets an order or
        // is attached.
        if (process.getState(state) == null) {
            throw new LifecycleIllegalArgumentException(new L10nLifecycle("manual.task.stageNotInProcess").arg(
                    state.getName()).arg(process.getName()));
        }

        // Appends the new task at the end: with 3 existing tasks it gets order 4, assuming
        // existing orders run 1..n.
        task.setOrder(tasks.size() + 1);

        GovernanceState stage = process.getState(state);
        if (stage != null) {
            // The task is added to the stage's definition list and linked to its state before it
            // is handed to the DAO.
            stage.getStateData().add(task);
        }

        task.setState(process.getState(state));
        manualTaskDao.addTask(task);
    }

    /**
     * @see ManualTaskApi#removeTask(GovernanceProcess,Category,Long)
     */
    public void removeTask(GovernanceProcess process, Category state, Long taskId) {

        SecurityEnforcementUtil.requireRole("GovernanceProcessAdministrator", "topLevelDomain");
        List<ManualTaskStateData> tasks = getTasks(process, state);

        // An empty list is reported as the stage not being in the process, even when the stage
        // exists but has no tasks.
        if (tasks.size() == 0) {
            throw new LifecycleIllegalArgumentException(new L10nLifecycle("manual.task.stageNotInProcess").arg(
                    state.getName()).arg(process.getName()));
        }

        boolean taskExist = false;
        // Confirms the id belongs to this stage before anything is renumbered.
        for (int i = 0; i < tasks.size(); i++) {
            ManualTaskStateData task = tasks.get(i);
            if (taskId.equals(task.getId())) {
                taskExist = true;
                break;
            }
        }

        if (!taskExist) {
            throw new LifecycleIllegalArgumentException(new L10nLifecycle("manual.task.taskNotInStage").arg(
                    "with Id = " + taskId).arg(state.getName()));
        }

        boolean changeOrder = false;
        ManualTaskStateData removeTask = null;

        // Tasks after the removed one take their zero-based index as order, moving each down by
        // one. With orders 1,2,3,4 and index 1 removed, the tasks at indexes 2 and 3 get orders 2
        // and 3, and earlier tasks keep theirs. This assumes the list comes in order sequence.
        for (int i = 0; i < tasks.size(); i++) {
            ManualTaskStateData task = tasks.get(i);
            if (task.getId().equals(taskId)) {
                removeTask = task;
                changeOrder = true;

            } else if (changeOrder) {
                task.setOrder(i);
            }
        }

        if (removeTask != null) {
            manualTaskDao.removeTask(removeTask);
        }
    }

    /**
     * @see ManualTaskApi#setNewTaskOrder(GovernanceProcess,Category,List)
     */
    public void setNewTaskOrder(GovernanceProcess process, Category state, List<Long> orderedTaskIds) {

        SecurityEnforcementUtil.requireRole("GovernanceProcessAdministrator", "topLevelDomain");
        List<ManualTaskStateData> tasks = getTasks(process, state);

        if (tasks.size() == 0) {
            throw new LifecycleIllegalArgumentException(new L10nLifecycle("manual.task.stageNotInProcess").arg(
                    state.getName()).arg(process.getName()));
        }

        // Every current task must be listed, otherwise the call fails with that task's name. Extra
        // ids in the list are ignored.
        for (int i = 0; i < tasks.size(); i++) {
            ManualTaskStateData task = tasks.get(i);
            if (!orderedTaskIds.contains(task.getId())) {
                throw new LifecycleIllegalArgumentException(new L10nLifecycle("manual.task.taskNotInStage").arg(
                        task.getName()).arg(state.getName()));
            }
        }

        // Orders are 1-based positions in the given list. If an id appears twice, its later
        // position wins: [7, 9, 7] gives task 7 order 3.
        HashMap<Long, Integer> id2order = new HashMap<Long, Integer>(orderedTaskIds.size());
        for (int i = 0; i < orderedTaskIds.size(); i++) {
            Long id = orderedTaskIds.get(i);
            id2order.put(id, i + 1);
        }

        // For the list [12, 5], task 12 gets order 1 and task 5 gets order 2. Extra ids can leave
        // gaps in the numbering.
        for (ManualTaskStateData task : tasks) {
            task.setOrder(id2order.get(task.getId()));
        }

    }

}
