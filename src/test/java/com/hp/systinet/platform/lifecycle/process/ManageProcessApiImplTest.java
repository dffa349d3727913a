/*
 * Tests how governance processes are defined, validated, updated, merged, published, deprecated,
 * cloned and deleted through the process management API. Each test logs in as a process
 * administrator or an ordinary user, calls the API, then reads the stored process back through the
 * private process API. It also checks the audit trail with SQL on the au_event table. Static
 * helpers build unsaved processes, stage categories, next-stage links and transient records.
 * expectFailure checks both the exact exception class and part of its message.
 */
package com.hp.systinet.platform.lifecycle.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Jobs 1 and 2: defining, updating, publishing, deprecating, cloning and deleting processes.
 */
public class ManageProcessApiImplTest extends LifecycleTestSupport {

    /** A stage of the lifecycle stages taxonomy. */
    public static Category stage(String name) {
        return stageCategory(name);
    }

    public static ArtifactType type(String sdmName) {
        return new ArtifactType(sdmName, null);
    }

    /** An unsaved process of the primary type whose stages follow each other after approval. */
    public static GovernanceProcess process(String name, String primaryType, String... stages) {
        // The stages are given in order, and an empty list gives a process with no stages, which
        // publishAndSaveProcess refuses.
        return stagedProcess(name, primaryType, NextStage.StageTransition.AFTER_APPROVAL, stageCategories(stages));
    }

    /**
     * Builds a single next-stage link; invalidProcessStructuresAreRejected uses it to point a
     * stage at one outside the process.
     */
    static NextStage next(String stageName) {
        NextStage ns = new NextStage();
        ns.setCategory(stage(stageName));
        ns.setTransition(NextStage.StageTransition.AFTER_APPROVAL);
        return ns;
    }

    @Autowired
    private ProcessPrivateApi processApi;

    @Autowired
    private ManageGovernanceApi manageGovernanceApi;

    @Autowired
    private ArtifactRegistry artifactRegistry;

    @Autowired
    private DataSource dataSource;

    /** The audit records (event type and result) of the process-change category about the subject. */
    private List<String> audits(Object subject) {
        // Rows are ordered by id, so the list is in insertion order; the subject is compared as a
        // string, so both base UUIDs and numeric process ids work as keys.
        List<Map<String, Object>> rows = new JdbcTemplate(dataSource).queryForList(
                "select eventType, result from au_event where category = 'lifecycle.process' and subjectId = ? order by id",
                subject.toString());
        List<String> result = new ArrayList<String>();
        for (Map<String, Object> row : rows) {
            // Each entry reads like "CREATE INFO": the event type, then the result.
            result.add(row.get("eventType") + " " + row.get("result"));
        }
        return result;
    }

    /**
     * The class must match exactly, so a subclass fails the assertion; the AssertionError thrown
     * by fail is an Error, not a RuntimeException, so the catch block does not swallow it.
     */
    private void expectFailure(Class<? extends RuntimeException> type, String text, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    /**
     * Returns the same instance, relying on the save to assign its id, which callers then read
     * through getId.
     */
    private GovernanceProcess saved(GovernanceProcess p) {
        manageProcessApi.saveOrUpdateProcess(p);
        return p;
    }

    @Test
    public void administratorDefinesAndUpdatesProcess() {
        // Logged in as a governance process administrator, who may save processes.
        login("carol");
        GovernanceProcess p = saved(process("Service lifecycle", "businessServiceArtifact", "Development", "Testing"));

        GovernanceProcess stored = processApi.getProcess(p.getId());
        assertEquals("Service lifecycle", stored.getName());
        assertEquals(stage("Development"), stored.getInitialStateCategory());
        // A transient record placed in Development is enough to ask whether Testing can follow it.
        assertTrue(processApi.stateInNextStates(recordIn(stored, "Development"), stage("Testing")));
        // the Provider's default ACE on business artifacts makes it the first stage's writer
        assertEquals(Collections.singleton(Principal.getRolePrincipal("Provider")),
                stored.getInitialState().getPrincipalsWithReadWriteAccess());

        stored.setDescription("updated");
        manageProcessApi.saveOrUpdateProcess(stored);
        assertEquals("updated", processApi.getProcess(p.getId()).getDescription());
        // The create and the update each leave one INFO audit, keyed by the process base UUID.
        assertEquals(Arrays.asList("CREATE INFO", "UPDATE INFO"), audits(p.getBaseUuid()));
    }

    static GovernanceRecord recordIn(GovernanceProcess p, String stageName) {
        GovernanceRecord r = new GovernanceRecord();
        r.setProcessId(p.getId());
        r.setState(stage(stageName));
        return r;
    }

    @Test
    public void onlyProcessAdministratorsSaveProcesses() {
        login("alice");
        final GovernanceProcess p = process("Mine", "businessServiceArtifact", "Development");
        expectFailure(LifecycleIllegalAccessException.class, "Only a governance process administrator",
                () -> manageProcessApi.saveOrUpdateProcess(p));
        // A refused save assigns no id but is still audited, with result ERROR.
        assertNull(p.getId());
        assertEquals(Collections.singletonList("CREATE ERROR"), audits(p.getBaseUuid()));

        loginAsAdmin();
        assertNotNull(saved(p).getId());
    }

    @Test
    public void invalidProcessStructuresAreRejected() {
        login("carol");
        final GovernanceProcess intersecting = process("Intersecting", "businessServiceArtifact", "Development");
        // Adding the primary type to the applicable types makes them overlap, which is rejected.
        intersecting.getApplicableTo().add(type("businessServiceArtifact"));
        expectFailure(LifecycleException.class, "must not be among its other applicable",
                () -> manageProcessApi.saveOrUpdateProcess(intersecting));
        assertEquals(Collections.singletonList("CREATE ERROR"), audits(intersecting.getBaseUuid()));

        final GovernanceProcess dangling = process("Dangling", "businessServiceArtifact", "Development");
        // Production is not a stage of this process, so the link dangles.
        dangling.getStates().get(0).getNextStatesDefinitions().add(next("Production"));
        expectFailure(LifecycleIllegalArgumentException.class, "are not all in the process",
                () -> manageProcessApi.saveOrUpdateProcess(dangling));

        final GovernanceProcess automatic = process("Automatic", "businessServiceArtifact", "Development", "Testing",
                "Staging");
        // Staging is a stage of the process but not a next stage of Development, which is followed
        // only by Testing.
        automatic.getStates().get(0).setAutomaticPromotionNextState(stage("Staging"));
        expectFailure(LifecycleIllegalArgumentException.class, "which is not one of its next stages",
                () -> manageProcessApi.saveOrUpdateProcess(automatic));
        assertNull(dangling.getId());
        assertNull(automatic.getId());

        // The same object can be saved once it is corrected, since the failed attempts left no id
        // on it.
        automatic.getStates().get(0).setAutomaticPromotionNextState(stage("Testing"));
        assertNotNull(saved(automatic).getId());
    }

    @Test
    public void onlyOneDefaultProcessPerTypeAndRequirements() {
        login("carol");
        GovernanceProcess first = process("First default", "businessServiceArtifact", "Development");
        first.setDefaultProcess(true);
        saved(first);
        // updating the default process itself is no conflict
        first.setDescription("again");
        manageProcessApi.saveOrUpdateProcess(first);

        final GovernanceProcess second = process("Second default", "businessServiceArtifact", "Development");
        second.setDefaultProcess(true);
        // The message names the process that already holds the default for this type.
        expectFailure(LifecycleIllegalArgumentException.class, "First default is already the default process",
                () -> manageProcessApi.saveOrUpdateProcess(second));
        assertEquals(Collections.singletonList("CREATE ERROR"), audits(second.getBaseUuid()));

        // A positive requirement makes the second default distinct from the first, so both may be
        // defaults for the same type.
        second.getPositiveRequirements().add(new Category("urn:lifecycle:taxonomies:criticality", "High",
                "urn:lifecycle:taxonomies:criticality:high"));
        assertNotNull(saved(second).getId());
    }

    @Test
    public void initialStageGetsAccessFromMatchingDefaultAces() {
        login("carol");
        // topLevelDomain grants process administrators READ on taxonomies
        GovernanceState taxonomies = saved(process("Taxonomies", "taxonomyArtifact", "Development", "Testing"))
                .getInitialState();
        assertEquals(Collections.singleton(Principal.getRolePrincipal("GovernanceProcessAdministrator")),
                taxonomies.getPrincipalsWithReadOnlyAccess());
        assertTrue(taxonomies.getPrincipalsWithReadWriteAccess().isEmpty());

        // no ACE matches documentation: the Provider role writes
        GovernanceState docs = saved(process("Docs", "documentation", "Development")).getInitialState();
        assertEquals(Collections.singleton(Principal.getRolePrincipal("Provider")),
                docs.getPrincipalsWithReadWriteAccess());

        // access already set on the initial stage is kept
        GovernanceProcess own = process("Own", "documentation", "Development");
        own.getInitialState().setPrincipalsWithReadWriteAccess(Collections.singleton(Principal.getUserPrincipal("bob")));
        // The process is reloaded from storage, so the assertions see what was persisted.
        GovernanceState ownState = processApi.getProcess(saved(own).getId()).getInitialState();
        assertEquals(Collections.singleton(Principal.getUserPrincipal("bob")),
                ownState.getPrincipalsWithReadWriteAccess());
        assertTrue(ownState.getPrincipalsWithReadOnlyAccess().isEmpty());
    }

    @Test
    public void mergeReplacesStoredStages() {
        login("carol");
        GovernanceProcess p = saved(process("Merged", "businessServiceArtifact", "Development", "Testing"));
        // a detached definition of the same process, e.g. an imported one, with new stages
        GovernanceProcess replacement = process("Merged again", "businessServiceArtifact", "Development", "Staging");
        // Sharing the stored id and base UUID makes mergeProcess replace the stored process
        // instead of creating a new one.
        replacement.setId(p.getId());
        replacement.setBaseUuid(p.getBaseUuid());

        manageProcessApi.mergeProcess(replacement);

        GovernanceProcess stored = processApi.getProcess(p.getId());
        assertEquals("Merged again", stored.getName());
        assertEquals(2, stored.getStates().size());
        assertEquals(stage("Staging"), stored.getStates().get(1).getState());
        // Testing is gone, so the stored stages are replaced, not combined with the new ones.
        assertNull(stored.getState(stage("Testing")));
        // The merge is audited as an update of the same base UUID.
        assertEquals(Arrays.asList("CREATE INFO", "UPDATE INFO"), audits(p.getBaseUuid()));
    }

    @Test
    public void addLifecycleStageExtendsStagesTaxonomy() {
        login("carol");
        // Traced: " Pre Production " keeps the trimmed name "Pre Production", while the value is
        // lower-cased with spaces removed, giving STAGES + ":preproduction".
        Category added = governanceApi.addLifecycleStage(" Pre Production ");
        assertEquals(STAGES + ":preproduction", added.getVal());
        assertEquals("Pre Production", added.getName());
        assertEquals(added.getVal(), governanceApi.getLifecycleStage(STAGES + ":preproduction").getVal());
        assertNull(governanceApi.getLifecycleStage(STAGES + ":unknown"));

        // The duplicate is detected on the derived value even though the name given differs.
        expectFailure(LifecycleIllegalArgumentException.class, "already exists",
                () -> governanceApi.addLifecycleStage("preproduction"));
        expectFailure(LifecycleIllegalArgumentException.class, "must not be blank",
                () -> governanceApi.addLifecycleStage("   "));
    }

    @Test
    public void publishMakesProcessAvailable() {
        login("carol");
        GovernanceProcess p = process("Draft", "businessServiceArtifact", "Development");
        // Publishing overrides both flags: the stored process is available and not deprecated.
        p.setAvailable(false);
        p.setDeprecated(true);
        manageProcessApi.publishAndSaveProcess(p);
        GovernanceProcess stored = processApi.getProcess(p.getId());
        assertTrue(stored.isAvailable());
        assertFalse(stored.isDeprecated());

        final GovernanceProcess empty = process("Empty", "businessServiceArtifact");
        expectFailure(LifecycleIllegalArgumentException.class, "without stages cannot be published",
                () -> manageProcessApi.publishAndSaveProcess(empty));
        // A refused publish leaves the process unsaved.
        assertNull(empty.getId());
    }

    @Test
    public void deprecateOnlyAvailableProcess() {
        login("carol");
        GovernanceProcess p = saved(process("Old", "businessServiceArtifact", "Development"));
        login("alice");
        // A non-administrator cannot deprecate, and the process stays available.
        expectFailure(LifecycleIllegalAccessException.class, "Only a governance process administrator",
                () -> manageProcessApi.deprecateAndSaveProcess(p.getId()));
        logout();
        assertTrue(processApi.getProcess(p.getId()).isAvailable());
        // Returns true only when the process was available; the repeat call below returns false
        // because it is already deprecated.
        assertTrue(manageProcessApi.deprecateAndSaveProcess(p.getId()));
        GovernanceProcess stored = processApi.getProcess(p.getId());
        assertTrue(stored.isDeprecated());
        assertFalse(stored.isAvailable());
        assertFalse(manageProcessApi.deprecateAndSaveProcess(p.getId()));

        // Republishing by id makes a deprecated process available again.
        manageProcessApi.publishAndSaveProcess(p.getId());
        assertTrue(processApi.getProcess(p.getId()).isAvailable());
    }

    @Test
    public void cloneCopiesProcessUnderNewIdentity() {
        login("carol");
        GovernanceProcess p = process("Original", "endpointArtifact", "Development", "Testing");
        // The default flag is set on the original to show that the clone does not inherit it.
        p.setDefaultProcess(true);
        ManualTaskStateData task = new ManualTaskStateData();
        task.setName("Review");
        task.setOrder(1);
        task.getArtifactTypes().add(type("endpointArtifact"));
        p.getStates().get(1).getStateData().add(task);
        // A single user voter with order 1 on the Testing stage, so the clone's voter count can be
        // compared.
        p.getStates().get(1).setVoters(Collections.<ApprovalStateDataRecord>singleton(
                ResponsibilityApiImplTest.voter(new ApprovalStateDataRecordUser(), "carol", 1)));
        saved(p);

        Long cloneId = manageProcessApi.cloneProcess(p.getId());

        assertFalse(p.getId().equals(cloneId));
        GovernanceProcess clone = processApi.getProcess(cloneId);
        assertEquals("Original", clone.getName());
        assertFalse(clone.isDefaultProcess());
        // The clone gets a new base UUID as well as a new id.
        assertFalse(p.getBaseUuid().equals(clone.getBaseUuid()));
        assertTrue(processApi.stateInNextStates(recordIn(clone, "Development"), stage("Testing")));
        // Counts manual tasks on the cloned Testing stage; exactly one, named Review, must have
        // been copied.
        int tasks = 0;
        for (StateDefinitionData data : clone.getState(stage("Testing")).getStateData()) {
            if (data instanceof ManualTaskStateData) {
                assertEquals("Review", ((ManualTaskStateData) data).getName());
                tasks++;
            }
        }
        assertEquals(1, tasks);
        // the clone has its own copies of the stage data: the original keeps its voters
        assertEquals(1, clone.getState(stage("Testing")).getVoters().size());
        GovernanceState original = processApi.getProcess(p.getId()).getState(stage("Testing"));
        assertEquals(1, original.getVoters().size());
        // The clone carries the same number of stage data entries as the original stage.
        assertEquals(original.getStateData().size(), clone.getState(stage("Testing")).getStateData().size());
    }

    @Test
    public void deleteRemovesOnlyUnusedProcesses() {
        login("carol");
        final GovernanceProcess unused = saved(process("Unused", "documentation", "Development"));
        GovernanceProcess used = saved(process("Used", "documentation", "Development"));
        logout();

        login("alice");
        ArtifactBase a = artifactRegistry.newArtifact("documentation");
        a.setName("Governed");
        repositoryService.createArtifact(a);
        // Governing an artifact with this process puts it in use, which blocks its deletion later.
        manageGovernanceApi.governArtifact(a.get_uuid(), used.getId());
        // The exact class checked here is LifecycleException, not the access exception raised by
        // other refused calls.
        expectFailure(LifecycleException.class, "Only a governance process administrator",
                () -> manageProcessApi.deleteProcess(unused.getId()));
        logout();

        login("carol");
        // A process in use is not deleted; the call returns false and the process stays stored.
        assertFalse(manageProcessApi.deleteProcess(used.getId()));
        assertNotNull(processApi.getProcess(used.getId()));
        assertTrue(manageProcessApi.deleteProcess(unused.getId()));
        assertNull(processApi.getProcess(unused.getId()));
        // Deleting a process that is already gone returns false.
        assertFalse(manageProcessApi.deleteProcess(unused.getId()));

        // The non-administrator's refusal is audited as ERROR and the real deletion as INFO; the
        // final false call adds no entry. Here the audits are keyed by process id.
        assertEquals(Arrays.asList("DELETE ERROR", "DELETE INFO"), audits(unused.getId()));
        assertEquals(Collections.singletonList("DELETE ERROR"), audits(used.getId()));
    }
}
