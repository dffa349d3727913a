/*
 * Integration tests for finding processes for an artifact type, listing them with their use
 * counts, checking whether a process applies to an artifact tree or a stage, and copying a stage's
 * data to other stages and types. Each test builds processes with the static helpers from
 * ManageProcessApiImplTest and stores them through saved, logged in as carol. It then switches to
 * alice to query. Results are filtered to the test's own name prefix, and stage data is reduced to
 * sorted labels so the assertions do not depend on storage order.
 */
package com.hp.systinet.platform.lifecycle.process;

import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.process;
import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.stage;
import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataResolver;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateDataResolver;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi.StateDefinitionDataResolver;
import com.hp.systinet.platform.lifecycle.process.domain.StateCopyStatus;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 3 and 7: finding processes, testing their applicability, and copying stage configuration.
 */
public class ProcessApiImplTest extends LifecycleTestSupport {

    /**
     * The private variant of the process API; copyStage and the applicability checks below are
     * called on it.
     */
    @Autowired
    private ProcessPrivateApi processApi;

    @Autowired
    private ManageProcessApi manageProcessApi;

    @Autowired
    private ManageGovernanceApi manageGovernanceApi;

    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private ArtifactRegistry artifactRegistry;

    /**
     * Saves as carol and logs out again, so the caller must log in before any later call that
     * needs a user. It returns its argument, and tests read the id from that same object.
     */
    private GovernanceProcess saved(GovernanceProcess p) {
        login("carol");
        manageProcessApi.saveOrUpdateProcess(p);
        logout();
        return p;
    }

    /** The names of the processes made by the test (their names start with the prefix). */
    private static List<String> names(Collection<GovernanceProcess> processes, String prefix) {
        List<String> names = new ArrayList<String>();
        for (GovernanceProcess p : processes) {
            // The match is case-sensitive, and input order is kept, which matters where a test
            // compares whole lists.
            if (p.getName().startsWith(prefix)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /**
     * The child must already be created, because the parent stores a "services" relation to the
     * child's uuid. The artifact returned by the repository is used, not the local instance.
     */
    private ArtifactBase artifact(String type, String name, ArtifactBase child) {
        ArtifactBase a = artifactRegistry.newArtifact(type);
        a.setName(name);
        if (child != null) {
            a.addRelation("services", child.get_uuid());
        }
        return repositoryService.createArtifact(a);
    }

    @Test
    public void findsAvailableProcessesOfTypeAndItsAncestors() {
        saved(process("Find general", "businessArtifact", "Development"));
        saved(process("Find services", "businessServiceArtifact", "Development"));
        saved(process("Find web", "webServiceArtifact", "Development"));
        // A deprecated process of the queried type, which no lookup below may return.
        GovernanceProcess old = process("Find old", "businessServiceArtifact", "Development");
        old.setDeprecated(true);
        saved(old);

        login("alice");
        // For businessServiceArtifact the lookup returns the process for that type and the one for
        // businessArtifact, in that order. It omits the web-service process and the deprecated
        // one.
        assertEquals(Arrays.asList("Find general", "Find services"),
                names(processApi.findGovernanceProcessForPrimaryArtifactType(type("businessServiceArtifact")), "Find"));
        // The lookup for several types returns the union of processes for each type: here all
        // three live ones. Both sides are TreeSets, so order is not checked.
        assertEquals(new TreeSet<String>(Arrays.asList("Find general", "Find services", "Find web")),
                new TreeSet<String>(names(processApi.findGovernanceProcessForPrimaryArtifactTypes(
                        Arrays.asList(type("businessServiceArtifact"), type("webServiceArtifact"))), "Find")));

        // The filter text "FIND SERV" is upper case, yet it matches "Find services", so the name
        // filter is expected to ignore case. Page 0 of size 10 holds the single hit.
        PaginatedResult<GovernanceProcess> page = processApi.findGovernanceProcessForPrimaryArtifactType(
                type("businessServiceArtifact"), new StringPropertyFilter("name", "FIND SERV"), new Order("name",
                        false),
                new Pagination(0, 10));
        assertEquals(1, page.getTotalCount());
        assertEquals("Find services", page.getRecords().get(0).getName());

        try {
            processApi.findGovernanceProcessForPrimaryArtifactType(type("noSuchType"));
            fail();
        } catch (IllegalArgumentException e) {
            // Only the start of the message is fixed, so extra detail after it does not break the
            // test.
            assertTrue(e.getMessage().startsWith("noSuchType is an unknown type"));
        }
    }

    @Test
    public void listsProcessesWithTheirUse() {
        GovernanceProcess used = saved(process("Listed used", "businessServiceArtifact", "Development"));
        GovernanceProcess idle = saved(process("Listed idle", "businessServiceArtifact", "Development"));
        login("alice");
        // Governs one new artifact with the used process, which gives that process one use and
        // leaves the idle one with none.
        manageGovernanceApi.governArtifact(artifact("businessServiceArtifact", "Listed", null).get_uuid(),
                used.getId());

        assertTrue(processApi.isAssociated(used.getId()));
        assertFalse(processApi.isAssociated(idle.getId()));
        // The lower-case filter "listed" matches both processes. With this Order, "Listed used" is
        // expected before "Listed idle", even though it sorts after it alphabetically.
        PaginatedResult<Map<String, Object>> rows = processApi.findGovernanceProcesses(new Pagination(0, 10),
                new Order("processName", true), new HibernateQueryFilter("processName", "listed"));
        assertEquals(2, rows.getTotalCount());
        assertEquals("Listed used", rows.getRecords().get(0).get("processName"));
        // procCount holds the number of uses: 1 for the governed process, 0 for the idle one. It
        // is read as Number because the map value's exact numeric type is not fixed.
        assertEquals(1L, ((Number) rows.getRecords().get(0).get("procCount")).longValue());
        assertEquals(0L, ((Number) rows.getRecords().get(1).get("procCount")).longValue());

        // getProcessInfo accepts either the base uuid or the id, and gives null for an id such as
        // -1 that matches no process.
        GovernanceProcess info = processApi.getProcessInfo(used.getBaseUuid());
        assertEquals(used.getId(), info.getId());
        assertEquals("Listed used", processApi.getProcessInfo(used.getId()).getName());
        assertNull(processApi.getProcessInfo(Long.valueOf(-1)));
    }

    @Test
    public void applicabilityCoversStagesAndEveryTreeMember() {
        // Two stages, Development and Testing. Adding webServiceArtifact to the applicable types
        // lets this process cover the web-service child.
        GovernanceProcess withWeb = process("With web services", "businessServiceArtifact", "Development", "Testing");
        withWeb.getApplicableTo().add(type("webServiceArtifact"));
        saved(withWeb);
        GovernanceProcess servicesOnly = saved(process("Services only", "businessServiceArtifact", "Development"));
        GovernanceProcess general = saved(process("General", "businessArtifact", "Development"));
        GovernanceProcess retired = process("Retired", "businessServiceArtifact", "Development");
        retired.setDeprecated(true);
        saved(retired);

        login("alice");
        // The child is created first so the root can relate to it.
        ArtifactBase child = artifact("webServiceArtifact", "Child", null);
        ArtifactBase root = artifact("businessServiceArtifact", "Root", child);
        GovernanceRecord record = manageGovernanceApi.governArtifact(root.get_uuid(), withWeb.getId());
        // Two governance records are found under the root's uuid for the root-and-child tree.
        assertEquals(2, lifecycleDao.getGovernanceRecords(root.get_uuid()).size());

        // Testing is a stage of the process, so the check passes; Production is not, so it fails.
        assertTrue(processApi.checkProcessApplicableForArtifact(root, withWeb, stage("Testing")));
        assertFalse(processApi.checkProcessApplicableForArtifact(root, withWeb, stage("Production")));
        // the web service in the tree does not suit a process for business services only
        assertFalse(processApi.checkProcessApplicableForArtifact(root, servicesOnly, stage("Development")));
        assertFalse(processApi.checkProcessApplicableForArtifact(root, retired, stage("Development")));
        // The child on its own fails this check, while isProcessApplicableTo below accepts the
        // same process and child.
        assertFalse(processApi.checkProcessApplicableForArtifact(child, withWeb, stage("Development")));

        // Only types are compared here, with no stage. A businessArtifact process suits the
        // businessServiceArtifact root, and a business-services-only process does not suit the
        // web-service child.
        assertTrue(processApi.isProcessApplicableTo(withWeb, child));
        assertFalse(processApi.isProcessApplicableTo(servicesOnly, child));
        assertTrue(processApi.isProcessApplicableTo(general, root));

        // The record sits at Development, so Testing is a next state and Production is not.
        // Listing Development together with Testing makes the answer false.
        assertTrue(processApi.stateInNextStates(record, stage("Testing")));
        assertFalse(processApi.stateInNextStates(record, stage("Production")));
        assertFalse(processApi.stateInNextStates(record, stage("Development"), stage("Testing")));
        GovernanceState actual = processApi.getActualGovernanceState(record);
        assertEquals(stage("Development"), actual.getState());
        assertEquals(withWeb, actual.getProcess());
    }

    @Test
    public void copyStageCopiesMatchingDataToOtherStagesAndTypes() {
        GovernanceProcess p = process("Copying", "businessServiceArtifact", "Development", "Testing");
        // Development gets a Review task for business services and a Deploy task for web services;
        // only the Review matches the type being copied.
        p.getStates().get(0).getStateData().add(task("Review", "businessServiceArtifact"));
        p.getStates().get(0).getStateData().add(task("Deploy", "webServiceArtifact"));
        // Reloads the stored process so the copy works on persisted state data.
        GovernanceProcess stored = processApi.getProcess(saved(p).getId());
        List<ArtifactType> types = Arrays.asList(type("businessServiceArtifact"), type("webServiceArtifact"));

        // Copies Development's manual tasks for businessServiceArtifact into both stages for both
        // types. The manual-task resolver limits the copy to that kind of data, and COPIED reports
        // that something changed.
        assertEquals(StateCopyStatus.COPIED, processApi.copyStage(stored, stage("Development"),
                type("businessServiceArtifact"), Arrays.asList(stage("Development"), stage("Testing")), types,
                Collections.<StateDefinitionDataResolver>singletonList(new ManualTaskStateDataResolver())));
        // copyStage changes the process only in memory, so it must be saved before reloading.
        saved(stored);

        GovernanceProcess copied = processApi.getProcess(p.getId());
        // the review is not copied onto itself, and the other type's task stays where it is
        assertEquals(Arrays.asList("Deploy webServiceArtifact", "Review businessServiceArtifact",
                "Review webServiceArtifact"), tasks(copied.getState(stage("Development"))));
        assertEquals(Arrays.asList("Review businessServiceArtifact", "Review webServiceArtifact"),
                tasks(copied.getState(stage("Testing"))));

        // Only an approval resolver is passed, and the stage holds no approval data, so
        // NOTHING_COPIED is returned.
        assertEquals(StateCopyStatus.NOTHING_COPIED, processApi.copyStage(copied, stage("Development"),
                type("businessServiceArtifact"), Arrays.asList(stage("Testing")), types,
                Collections.<StateDefinitionDataResolver>singletonList(new ApprovalStateDataResolver())));
    }

    /**
     * Every task gets order 1 and a single artifact type, which is the one the tasks helper reads.
     */
    private static ManualTaskStateData task(String name, String type) {
        ManualTaskStateData task = new ManualTaskStateData();
        task.setName(name);
        task.setOrder(1);
        task.getArtifactTypes().add(type(type));
        return task;
    }

    /**
     * Each label joins the task name and its only artifact type, for example "Review
     * webServiceArtifact". Other kinds of state data are skipped, and the labels are sorted so
     * they compare as fixed lists.
     */
    private static List<String> tasks(GovernanceState state) {
        List<String> tasks = new ArrayList<String>();
        for (StateDefinitionData data : state.getStateData()) {
            if (data instanceof ManualTaskStateData) {
                tasks.add(((ManualTaskStateData) data).getName() + " " + data.getArtifactTypes().iterator().next());
            }
        }
        Collections.sort(tasks);
        return tasks;
    }
}
