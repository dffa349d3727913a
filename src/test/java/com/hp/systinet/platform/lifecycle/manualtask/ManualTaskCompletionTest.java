/*
 * Tests completing the manual tasks of a governed service's stage, and the task lists of the
 * current user. An administrator adds tasks to the first (DEVELOPMENT) stage of a published
 * process, and a user then governs a service under it, which gives the tree its tracked tasks.
 * approveTrackedManualTask completes a tracked task with true and reopens it with false. Pending
 * tasks keep canStartApproval false until they are done, and a task with a technical policy starts
 * a validation instead of completing. The find and count methods are checked per state, tree and
 * assignee for several users.
 */
package com.hp.systinet.platform.lifecycle.manualtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.audit.EventResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.exceptions.CannotApproveTrackedManualTaskException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.promotion.PromotionTestSupport;
import com.hp.systinet.platform.lifecycle.validation.Validation;
import com.hp.systinet.platform.lifecycle.validation.ValidationPmApi;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 24: completing the manual tasks of a stage, and the lists of tasks of the current user.
 */
public class ManualTaskCompletionTest extends PromotionTestSupport {

    @Autowired
    private ManualTaskApi manualTaskApi;
    @Autowired
    private ValidationPmApi validationPmApi;

    /** Adds (as the administrator) a task of business services to the first stage. */
    private void addTask(GovernanceProcess process, String name, Principal... assignees) {
        // Wraps the assignees into a new task and adds it as the administrator.
        addTask(process, newTask(name, assignees));
    }

    /** An unsaved task of business services. */
    private static ManualTaskStateData newTask(String name, Principal... assignees) {
        ManualTaskStateData task = new ManualTaskStateData();
        task.setName(name);
        task.getArtifactTypes().add(SERVICE);
        Collections.addAll(task.getAssigneeSet(), assignees);
        return task;
    }

    /** Adds (as the administrator) the task to the first stage. */
    private void addTask(GovernanceProcess process, ManualTaskStateData task) {
        // Logs in as the administrator and always logs out, even if adding fails, so callers must
        // log in again before acting as a user.
        loginAsAdmin();
        try {
            manualTaskApi.addTask(process, DEVELOPMENT, task);
        } finally {
            logout();
        }
    }

    /** A published process whose first stage has the given unassigned tasks. */
    private GovernanceProcess processWithTasks(String name, String... tasks) {
        // The name is used as the process name. Each further name becomes one unassigned task.
        GovernanceProcess process = publishProcess(name);
        for (String task : tasks) {
            addTask(process, task);
        }
        return process;
    }

    private GovernanceRecord governed(String user, String name, GovernanceProcess process) {
        // Governs as the given user and logs out afterwards, so the caller logs in again for later
        // calls.
        login(user);
        try {
            return governedService(name, process);
        } finally {
            logout();
        }
    }

    /** The names of the tasks of the tree the current user is to see in the given state. */
    private List<String> names(Uuid root, TaskState state) {
        List<String> names = new ArrayList<String>();
        for (ManualTaskData task : manualTaskApi.findManualTasksForTree(root, state)) {
            names.add(task.getName());
        }
        // Sorted so assertions do not depend on the order the API returns.
        Collections.sort(names);
        return names;
    }

    private ManualTaskData task(Uuid artifact) {
        // The first tracked task of the tree's DEVELOPMENT stage. Used where the process has a
        // single task.
        return manualTaskApi.findManualTasksForTree(artifact, DEVELOPMENT).get(0);
    }

    @Test
    public void completingTheTaskLetsTheTreeRequestApproval() {
        // This gives a process named Review with a single task, also named Review.
        GovernanceRecord record = governed("alice", "Reviewed", processWithTasks("Review", "Review"));
        Uuid uuid = record.getArtifactUuid();
        login("alice");
        assertEquals("[Review]", names(uuid, TaskState.PENDING).toString());
        assertFalse(approvalApi.canStartApproval(record));
        // With the task pending, starting approval fails with a message about unmet requirements
        // and writes one ERROR audit event.
        LifecycleException e = assertThrows(LifecycleException.class, () -> manageApprovalApi.startApproval(record));
        assertTrue(e.getMessage(), e.getMessage().contains("requirements are not met"));
        assertEquals(1, audits(uuid.toString(), EventResult.ERROR).size());

        assertTrue(manualTaskApi.canUserApproveTrackedManualTask(task(uuid)));
        // Approving by the task's base UUID with true completes it: it records approver and date,
        // moves from the pending list to the completed list, and unblocks approval.
        assertTrue(manualTaskApi.approveTrackedManualTask(task(uuid).getBaseUuid(), true));

        ManualTaskData done = task(uuid);
        assertTrue(done.getCanPromote() && done.getCanStartPromotion());
        assertNotNull(done.getApprovalDate());
        assertEquals("alice", done.getApproverUserName());
        assertEquals("[]", names(uuid, TaskState.PENDING).toString());
        assertEquals("[Review]", names(uuid, TaskState.COMPLETED).toString());
        assertTrue(approvalApi.canStartApproval(record(uuid)));
        manageApprovalApi.startApproval(record(uuid));
        // The process has no voter, so approval completes at once and records DEVELOPMENT as the
        // last approved state.
        assertEquals(DEVELOPMENT, record(uuid).getLastApprovedState());
    }

    @Test
    public void aTaskWithATechnicalPolicySchedulesItsValidationInsteadOfCompleting() {
        GovernanceProcess process = processWithTasks("Validated", "Plain");
        ManualTaskStateData withPolicy = newTask("Policy");
        // A fresh random UUID serves as the technical policy of the third task.
        withPolicy.setTechnicalPolicyUuid(PropertiesUtil.newUuid());
        addTask(process, withPolicy);
        Uuid uuid = governed("alice", "Validated", process).getArtifactUuid();
        login("alice");
        List<ManualTaskData> tasks = manualTaskApi.findManualTasksForTree(uuid, DEVELOPMENT);
        // The returned order is not relied on, so the policy task is picked by name and the plain
        // task is the other one.
        ManualTaskData policy = "Policy".equals(tasks.get(0).getName()) ? tasks.get(0) : tasks.get(1);
        ManualTaskData plain = tasks.get(0) == policy ? tasks.get(1) : tasks.get(0);

        // Approving the policy task returns false and leaves it pending, while the plain task
        // completes. The still-pending policy task keeps approval blocked.
        assertFalse(manualTaskApi.approveTrackedManualTask(policy.getBaseUuid(), true));
        assertTrue(manualTaskApi.approveTrackedManualTask(plain.getBaseUuid(), true));
        assertEquals("[Policy]", names(uuid, TaskState.PENDING).toString());
        assertFalse(approvalApi.canStartApproval(record(uuid)));
        // The pending task now has validation runtime data that is running and is listed with the
        // task's policy UUID.
        Long validation = manualTaskApi.findNonApprovedTrackedManualTasks(uuid, DEVELOPMENT).get(0)
                .getValidationRuntimeData().getId();
        assertTrue(governanceApi.isValidationRunning(Collections.singletonList(validation)));
        List<Validation> listed = validationPmApi.getValidations(Collections.singletonList(uuid.toString()));
        assertEquals(withPolicy.getTechnicalPolicyUuid(), listed.get(0).getTechnicalPolicyUuid());

        // Reopening the policy task with false returns true.
        assertTrue(manualTaskApi.approveTrackedManualTask(policy.getBaseUuid(), false));
    }

    @Test
    public void aTaskCanBeReopened() {
        Uuid uuid = governed("alice", "Reopened", processWithTasks("Reopen", "Check")).getArtifactUuid();
        login("alice");
        // This overload takes the task data itself rather than its base UUID.
        manualTaskApi.approveTrackedManualTask(task(uuid), true);

        // Reopening clears the approval date and can-start flag, counts the task as not approved
        // again, and blocks approval.
        assertTrue(manualTaskApi.approveTrackedManualTask(task(uuid), false));

        ManualTaskData reopened = task(uuid);
        assertFalse(reopened.getCanStartPromotion());
        assertNull(reopened.getApprovalDate());
        assertEquals(1, manualTaskApi.findNonApprovedTrackedManualTasks(uuid, DEVELOPMENT).size());
        assertFalse(approvalApi.canStartApproval(record(uuid)));
    }

    @Test
    public void onlyUsersWhoMayGovernTheArtifactCompleteItsTasks() {
        Uuid uuid = governed("alice", "Guarded", processWithTasks("Guarded", "Guarded")).getArtifactUuid();
        ManualTaskData task = task(uuid);
        login("dave");
        // dave may not complete tasks of this artifact: the check says so, and the call throws.
        // The task stays incomplete afterwards.
        assertFalse(manualTaskApi.canUserApproveTrackedManualTask(task));
        assertThrows(CannotApproveTrackedManualTaskException.class,
                () -> manualTaskApi.approveTrackedManualTask(task.getBaseUuid(), true));
        logout();
        assertFalse(task(uuid).getCanStartPromotion());

        login("carol");
        // carol may complete the task and is recorded as its approver.
        assertTrue(manualTaskApi.approveTrackedManualTask(task.getBaseUuid(), true));
        assertEquals("carol", task(uuid).getApproverUserName());
    }

    @Test
    public void assignedTasksAreListedForTheirAssigneesOnly() {
        // The four tasks are: one unassigned, one for user bob, one for the developers group, and
        // one for the Provider role. The assertions fix which of them each user sees.
        GovernanceProcess process = processWithTasks("Assigned", "Anybody");
        addTask(process, "Bob", Principal.getUserPrincipal("bob"));
        addTask(process, "Developers", Principal.getGroupPrincipal("developers"));
        addTask(process, "Providers", Principal.getRolePrincipal("Provider"));
        Uuid uuid = governed("alice", "Assigned", process).getArtifactUuid();

        login("alice");
        assertEquals("[Anybody, Developers, Providers]", names(uuid, TaskState.ALL).toString());
        logout();
        login("bob");
        assertEquals("[Anybody, Bob, Developers, Providers]", names(uuid, TaskState.PENDING).toString());
        logout();
        login("dave");
        assertEquals("[]", names(uuid, TaskState.ALL).toString());
        logout();
        loginAsAdmin();
        assertEquals("[Anybody]", names(uuid, TaskState.ALL).toString());
    }

    @Test
    public void pendingTasksAndRequestsAreCountedPerTree() {
        GovernanceProcess process = processWithTasks("Counted", "First");
        // The second task is assigned to alice both directly and through a group, yet it is
        // counted once, giving two pending tasks.
        addTask(process, "Second", Principal.getUserPrincipal("alice"), Principal.getGroupPrincipal("developers"));
        Uuid uuid = governed("alice", "Counted", process).getArtifactUuid();
        Set<Uuid> roots = Collections.singleton(uuid);
        login("alice");
        assertEquals(Long.valueOf(2), manualTaskApi.getPendingManualTasksCount(roots).get(uuid));
        assertEquals(Long.valueOf(0), manualTaskApi.getPendingRequestsCount(roots).get(uuid));
        List<String> mine = new ArrayList<String>();
        // findAllManualTasks spans every tree, so its page is filtered to this artifact's tasks.
        for (ManualTaskData task : manualTaskApi.findAllManualTasks(TaskState.PENDING, new Pagination(0, 100)).getRecords()) {
            if (task.getGovernanceRecord().getArtifactUuid().equals(uuid)) {
                mine.add(task.getName());
            }
        }
        Collections.sort(mine);
        assertEquals("[First, Second]", mine.toString());

        // Approving every task of the tree drops its pending count to zero.
        for (ManualTaskData task : manualTaskApi.findManualTasksForTree(uuid, DEVELOPMENT)) {
            manualTaskApi.approveTrackedManualTask(task, true);
        }
        assertEquals(Long.valueOf(0), manualTaskApi.getPendingManualTasksCount(roots).get(uuid));
    }
}
