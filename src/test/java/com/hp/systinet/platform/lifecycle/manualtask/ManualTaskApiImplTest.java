/*
 * Tests the API that keeps a numbered list of manual tasks for each stage of a process.
 * processWithTasks saves a two-stage process as a process administrator and adds the named tasks
 * to its Testing stage. tasks reads the list back as "order name" strings, and id finds a task's
 * id by name. Tests check numbering from 1 in adding order, renumbering on removal, reordering by
 * a list of ids, and that tasks survive saving the process again. They also check that wrong
 * stages or tasks give a LifecycleIllegalArgumentException naming them, and that other users get a
 * SecurityException and leave the list unchanged.
 */
package com.hp.systinet.platform.lifecycle.manualtask;

import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.process;
import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.stage;
import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 5: the manual tasks of a stage.
 */
public class ManualTaskApiImplTest extends LifecycleTestSupport {

    @Autowired
    private ManualTaskApi manualTaskApi;

    @Autowired
    private ManageProcessApi manageProcessApi;

    @Autowired
    private ProcessApi processApi;

    private static final Category TESTING = stage("Testing");

    /** A saved process and, as the process administrator, the named tasks added to its Testing stage. */
    private GovernanceProcess processWithTasks(String... names) {
        // The administrator stays logged in after this returns, so later calls run with that user
        // unless a test logs in someone else.
        login("carol");
        GovernanceProcess p = process("Tasks", "businessServiceArtifact", "Development", "Testing");
        manageProcessApi.saveOrUpdateProcess(p);
        // The process is read back by id after saving, and tasks are added to that copy.
        p = processApi.getProcess(p.getId());
        for (String name : names) {
            manualTaskApi.addTask(p, TESTING, task(name));
        }
        return p;
    }

    /**
     * Each task is for business services and assigned to the developers group, so assignees can be
     * checked after a round trip.
     */
    private static ManualTaskStateData task(String name) {
        ManualTaskStateData task = new ManualTaskStateData();
        task.setName(name);
        task.getArtifactTypes().add(type("businessServiceArtifact"));
        task.getAssigneeSet().add(Principal.getGroupPrincipal("developers"));
        return task;
    }

    /** The stage's tasks in their order, as "order name". */
    private List<String> tasks(GovernanceProcess p) {
        List<String> result = new ArrayList<String>();
        for (ManualTaskStateData task : manualTaskApi.getTasks(p, TESTING)) {
            result.add(task.getOrder() + " " + task.getName());
        }
        return result;
    }

    /**
     * Returns null when no task of the Testing stage has the name.
     */
    private Long id(GovernanceProcess p, String name) {
        for (ManualTaskStateData task : manualTaskApi.getTasks(p, TESTING)) {
            if (task.getName().equals(name)) {
                return task.getId();
            }
        }
        return null;
    }

    /**
     * Passes only if the call throws a LifecycleIllegalArgumentException whose message contains
     * the text. If the call returns, fail raises an AssertionError, which this catch does not
     * swallow.
     */
    private void expectIllegalArgument(String text, Runnable call) {
        try {
            call.run();
            fail();
        } catch (LifecycleIllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void tasksAreAddedInOrderAndKeptWithTheProcess() {
        GovernanceProcess p = processWithTasks("Review", "Document", "Sign off");

        assertEquals(Arrays.asList("1 Review", "2 Document", "3 Sign off"), tasks(p));
        // Tasks are fetched by order number. Number 4 is past the three tasks and gives null.
        ManualTaskStateData second = manualTaskApi.getTask(p, TESTING, 2);
        assertEquals("Document", second.getName());
        assertEquals(Arrays.asList(Principal.getGroupPrincipal("developers")),
                new ArrayList<Principal>(second.getAssigneeSet()));
        assertEquals("Document", manualTaskApi.getManualTaskStateDataById(second.getId()).getName());
        assertNull(manualTaskApi.getTask(p, TESTING, 4));

        // saving the process again keeps the tasks
        p.setDescription("with tasks");
        // Saving the process after an unrelated change must not drop its tasks.
        manageProcessApi.saveOrUpdateProcess(p);
        assertEquals(3, tasks(processApi.getProcess(p.getId())).size());
    }

    @Test
    public void removingRenumbersAndReorderingFollowsTheList() {
        GovernanceProcess p = processWithTasks("Review", "Document", "Sign off");

        // Removing the middle task moves Sign off from number 3 to number 2.
        manualTaskApi.removeTask(p, TESTING, id(p, "Document"));
        assertEquals(Arrays.asList("1 Review", "2 Sign off"), tasks(p));

        // Each id's position in the given list becomes its task's order number.
        manualTaskApi.setNewTaskOrder(p, TESTING, Arrays.asList(id(p, "Sign off"), id(p, "Review")));
        assertEquals(Arrays.asList("1 Sign off", "2 Review"), tasks(p));
    }

    @Test
    public void wrongStagesAndTasksAreRejected() {
        final GovernanceProcess p = processWithTasks("Review");
        // Each wrong call is rejected with a message naming the stage or task. The final assertion
        // shows the list is unchanged.
        expectIllegalArgument("Stage Production is not in process Tasks", () -> manualTaskApi.addTask(p,
                stage("Production"), task("Deploy")));
        expectIllegalArgument("Stage Development is not in process Tasks", () -> manualTaskApi.removeTask(p,
                stage("Development"), Long.valueOf(-1)));
        // Id -1 matches no task, so the stage check passes and the task check refuses.
        expectIllegalArgument("is not in stage Testing", () -> manualTaskApi.removeTask(p, TESTING, Long.valueOf(-1)));
        // An empty order list leaves out the existing task, and the refusal names that task.
        expectIllegalArgument("Task Review is not in stage Testing", () -> manualTaskApi.setNewTaskOrder(p, TESTING,
                new ArrayList<Long>()));
        assertEquals(Arrays.asList("1 Review"), tasks(p));
    }

    @Test
    public void onlyProcessAdministratorsChangeTasks() {
        GovernanceProcess p = processWithTasks("Review");
        // The tasks were added by the administrator; this user is not one and is refused on every
        // change.
        login("alice");
        try {
            manualTaskApi.addTask(p, TESTING, task("Mine"));
            fail();
        } catch (SecurityException e) {
            // expected
        }
        try {
            manualTaskApi.removeTask(p, TESTING, id(p, "Review"));
            fail();
        } catch (SecurityException e) {
            // expected
        }
        try {
            manualTaskApi.setNewTaskOrder(p, TESTING, Arrays.asList(id(p, "Review")));
            fail();
        } catch (SecurityException e) {
            // expected
        }
        assertEquals(Arrays.asList("1 Review"), tasks(p));
    }
}
