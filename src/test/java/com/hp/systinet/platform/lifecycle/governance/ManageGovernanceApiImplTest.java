/*
 * Integration tests for the governance management API, covering four areas: governing an artifact
 * together with the tree it aggregates, default governance with its skip and allow switch, batch
 * governing that reports one result code per artifact, and ungoverning a subtree. Each test builds
 * processes and artifacts through the base class helpers and switches users to exercise write
 * checks. It then inspects governance records, history and audit events. The default process is
 * static and published lazily on first use, so every test that needs a critical service shares
 * that one published process.
 */
package com.hp.systinet.platform.lifecycle.governance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.GovernanceResult.ResultCode;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Governing, default governance and ungoverning (jobs 8, 9 and 10).
 */
public class ManageGovernanceApiImplTest extends GovernanceTestBase {

    /**
     * The same category instance is the default process's positive requirement and the criticality
     * value set on each critical service, which is what makes that process apply to them.
     */
    private static final Category HIGH = new Category("urn:lifecycle:taxonomies:criticality", "High", "high");

    /**
     * Shared across the tests of the class; set by the first call to criticalServiceNotGoverned
     * and reused afterwards, including as an ordinary process in
     * governArtifactsReportsEachArtifact.
     */
    private static GovernanceProcess defaultProcess;

    /** A business service of high criticality, which has a default process, created with default governance skipped. */
    private ArtifactBase criticalServiceNotGoverned() {
        // Published only once, applicable to business and web services, flagged as the default and
        // requiring High criticality.
        if (defaultProcess == null) {
            GovernanceProcess process = newProcess("businessServiceArtifact", "webServiceArtifact");
            process.setDefaultProcess(Boolean.TRUE);
            process.getPositiveRequirements().add(HIGH);
            defaultProcess = publish(process);
        }
        // The uuid is assigned by hand so that skipDefaultGovernance can mark the artifact before
        // createArtifact stores it; the tests then expect no governance record until default
        // governance is allowed.
        ArtifactBase artifact = ArtifactRegistry.getInstance().newArtifact("businessServiceArtifact");
        artifact.set_uuid(PropertiesUtil.newUuid());
        artifact.setName("critical");
        artifact.setProperty("criticality", HIGH);
        manageGovernanceApi.skipDefaultGovernance(artifact.get_uuid());
        return repositoryService.createArtifact(artifact);
    }

    @Test
    public void governArtifactGovernsTheTreeInTheFirstStage() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());

        // Only the business service is governed directly; the web service joins as its child
        // through the services relation.
        govern(process, bs);

        GovernanceRecord root = record(bs);
        GovernanceRecord child = record(ws);
        assertTrue(root.isRoot() && child.isGoverned());
        assertEquals(process.getId(), root.getProcessId());
        assertEquals(stage("development"), child.getState());
        assertEquals(bs.get_uuid(), child.getRootArtifactUuid());
        assertEquals(bs.get_uuid(), child.getParentArtifactUuid());
        assertEquals(stage("development"), repositoryService.getArtifact(ws.get_uuid()).getProperty("productionStage"));
        assertEquals(2, governanceApi.getHistoryData(ws.get_uuid()).size());
        // Each tree member gets its own GOVERN audit event, not just the root.
        assertEquals(1, audits(bs.get_uuid(), "GOVERN", EventResult.INFO).size());
        assertEquals(1, audits(ws.get_uuid(), "GOVERN", EventResult.INFO).size());
    }

    @Test
    public void treeTakesWritableAggregatedTargetsOfApplicableTypesInTheSameDomain() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact", "endpointArtifact");
        // Setup: the foreign web service is created by the admin and left read-only to alice, and
        // elsewhere lives in another domain. notApplicable hangs under a service whose process
        // lists only business services. The provided web service points to bs3 through provider,
        // which is not an aggregation.
        loginAsAdmin();
        ArtifactBase foreign = webService();
        logout();
        readOnlyFor("alice", foreign.get_uuid());
        login("alice");
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase ws = webService(endpoint.get_uuid());
        ArtifactBase elsewhere = ArtifactRegistry.getInstance().newArtifact("webServiceArtifact");
        elsewhere.setName("elsewhere");
        elsewhere.set_domainId("productionDomain");
        repositoryService.createArtifact(elsewhere);
        ArtifactBase bs = service(ws.get_uuid(), elsewhere.get_uuid(), foreign.get_uuid());
        ArtifactBase notApplicable = webService();
        ArtifactBase bs2 = service(notApplicable.get_uuid());
        // a web service is no aggregate of the service that provides it
        ArtifactBase bs3 = service();
        ArtifactBase provided = artifact("webServiceArtifact", "provider", bs3.get_uuid());

        govern(process, bs);
        // The process built here lists no web service type, so notApplicable stays outside the
        // tree of bs2.
        govern(process("businessServiceArtifact"), bs2);
        // Even though business services are applicable here, bs3 is not reached from provided,
        // because the tree follows aggregation only.
        govern(process("webServiceArtifact", "businessServiceArtifact"), provided);

        // The endpoint sits two levels down, so its root is the business service while its parent
        // is the web service.
        assertEquals(bs.get_uuid(), record(endpoint).getRootArtifactUuid());
        assertEquals(ws.get_uuid(), record(endpoint).getParentArtifactUuid());
        for (ArtifactBase outside : new ArtifactBase[] {elsewhere, foreign, notApplicable, bs3}) {
            assertNull(record(outside));
        }
    }

    @Test
    public void governArtifactRefusals() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service();
        ArtifactBase other = service();
        govern(process, bs);
        readOnlyFor("dave", other.get_uuid());

        // A web service is not the primary type of this process, so governing it directly is
        // refused; the message is rebuilt from the same localization keys.
        expect(LifecycleException.class, new L10nLifecycle("cannot_govern_type").arg("webServiceArtifact").getString(),
                () -> manageGovernanceApi.governArtifact(ws.get_uuid(), process.getId()));
        // The refusal is still audited, as an ERROR event.
        assertEquals(1, audits(ws.get_uuid(), "GOVERN", EventResult.ERROR).size());
        // the evaluation refuses a governed artifact before the already_governed check is reached
        expect(LifecycleException.class, new L10nLifecycle("governance_evaluation_failed").arg(bs.get_uuid())
                .arg(new L10nLifecycle("evaluator.governanceRecordNotExists").arg(bs.get_uuid()).getString()).getString(),
                () -> manageGovernanceApi.governArtifact(bs.get_uuid(), process.getId()));
        login("dave");
        // Dave has only read access to other; no message is checked for this refusal.
        expect(LifecycleException.class, null, () -> manageGovernanceApi.governArtifact(other.get_uuid(), process.getId()));
        assertEquals(1, audits(other.get_uuid(), "GOVERN", EventResult.ERROR).size());
        login("carol");
        // Carol deprecates the first process and saves a second one stripped of all states.
        manageProcessApi.deprecateAndSaveProcess(process.getId());
        GovernanceProcess noStates = newProcess("businessServiceArtifact");
        noStates.getStates().clear();
        manageProcessApi.saveOrUpdateProcess(noStates);
        login("alice");
        // Governing with the deprecated process is expected to be refused.
        expect(LifecycleException.class, null, () -> manageGovernanceApi.governArtifact(other.get_uuid(), process.getId()));
        // With a stateless process the test expects an IndexOutOfBoundsException rather than a
        // LifecycleException.
        expect(IndexOutOfBoundsException.class, null,
                () -> manageGovernanceApi.governArtifact(other.get_uuid(), noStates.getId()));
        // After every refusal the artifact still has no governance record.
        assertNull(record(other));
    }

    @Test
    public void defaultGovernanceGovernsWithTheDefaultProcessOnceAllowed() {
        login("alice");
        ArtifactBase bs = criticalServiceNotGoverned();
        // Skipping an artifact that is already skipped is expected to pass without error.
        manageGovernanceApi.skipDefaultGovernance(bs.get_uuid());
        assertNull(record(bs));

        // While skipped, defaultGovernance leaves the artifact ungoverned; it applies only after
        // allowDefaultGovernance.
        manageGovernanceApi.defaultGovernance(bs.get_uuid());
        assertNull(record(bs));
        manageGovernanceApi.allowDefaultGovernance(bs.get_uuid());
        manageGovernanceApi.defaultGovernance(bs.get_uuid());

        assertEquals(defaultProcess.getId(), record(bs).getProcessId());
        assertEquals(Boolean.TRUE, record(bs).getDefaultGovernance());
        Uuid uuid = bs.get_uuid();
        // Allowing default governance of an artifact that is not skipped fails with
        // artifact_wasnt_skipped.
        expect(LifecycleException.class, new L10nLifecycle("artifact_wasnt_skipped").arg(uuid).getString(),
                () -> manageGovernanceApi.allowDefaultGovernance(uuid));
    }

    @Test
    public void governArtifactsReportsEachArtifact() {
        // One artifact is prepared for each expected code. success is allowed and skipped stays
        // skipped. noDefault lacks High criticality, governed already has a process, and deleted
        // is removed. foreign is read-only to alice, and a fresh random uuid is added at the end
        // of the list.
        login("alice");
        ArtifactBase success = criticalServiceNotGoverned();
        manageGovernanceApi.allowDefaultGovernance(success.get_uuid());
        ArtifactBase skipped = criticalServiceNotGoverned();
        ArtifactBase noDefault = service();
        ArtifactBase governed = service();
        govern(defaultProcess, governed);
        ArtifactBase deleted = criticalServiceNotGoverned();
        repositoryService.deleteArtifact(deleted.get_uuid());
        loginAsAdmin();
        ArtifactBase foreign = criticalServiceNotGoverned();
        logout();
        readOnlyFor("alice", foreign.get_uuid());

        List<GovernanceResult> results = manageGovernanceApi.governArtifacts(Arrays.asList(success.get_uuid(),
                skipped.get_uuid(), noDefault.get_uuid(), governed.get_uuid(), deleted.get_uuid(), foreign.get_uuid(),
                PropertiesUtil.newUuid()));

        // Codes come back in input order; an unknown uuid is reported as ARTIFACT_DELETED, just
        // like a deleted artifact.
        assertEquals(Arrays.asList(ResultCode.SUCCESS, ResultCode.NOT_ALLOWED, ResultCode.NO_DEFAULT_PROCESS,
                ResultCode.GOVERNED, ResultCode.ARTIFACT_DELETED, ResultCode.NO_WRITE_PERMISSION,
                ResultCode.ARTIFACT_DELETED), codes(results));
        // Only the successful result is checked for its record, which carries the default
        // governance flag.
        assertEquals(Boolean.TRUE, results.get(0).getGovernanceRecord().getDefaultGovernance());
    }

    @Test
    public void ungovernArtifactWithSubtreeEndsGovernanceBelowTheArtifact() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact", "endpointArtifact");
        login("alice");
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase ws = webService(endpoint.get_uuid());
        ArtifactBase bs = service(ws.get_uuid());
        govern(process, bs);

        // Ungoverning the middle node ends governance for it and the endpoint below it, while the
        // root stays governed.
        manageGovernanceApi.ungovernArtifactWithSubtree(ws.get_uuid());

        assertTrue(record(bs).isGoverned());
        for (ArtifactBase artifact : new ArtifactBase[] {ws, endpoint}) {
            GovernanceRecord record = record(artifact);
            assertFalse(record.isGoverned());
            assertNull(record.getRootArtifactUuid());
            assertNull(record.getParentArtifactUuid());
            assertEquals(1, audits(artifact.get_uuid(), "UNGOVERN", EventResult.INFO).size());
            for (GovernanceHistoryRecord history : governanceApi.getHistoryData(artifact.get_uuid())) {
                // Every history entry of the ungoverned artifacts is closed, with an end date
                // earlier than the open-ended MAX_DATE.
                assertTrue(history.getValidTo().before(GovernanceRecord.MAX_DATE));
            }
        }
        // Default ungoverning of the root still leaves its record flagged as default governance.
        manageGovernanceApi.defaultUngovernArtifactWithSubtree(bs.get_uuid());
        assertFalse(record(bs).isGoverned());
        assertEquals(Boolean.TRUE, record(bs).getDefaultGovernance());
    }

    @Test
    public void ungoverningCancelsAPendingApprovalAndNeedsWriteAccess() {
        // With bob as the voter of every stage, each started approval stays pending, so both
        // services remain in transition.
        GovernanceProcess process = publish(withVoter(newProcess("businessServiceArtifact")));
        login("alice");
        ArtifactBase bs = service();
        ArtifactBase other = service();
        ArtifactBase never = service();
        govern(process, bs, other);
        readOnlyFor("dave", other.get_uuid());
        startApproval(bs);
        startApproval(other);

        manageGovernanceApi.ungovernArtifactWithSubtree(bs.get_uuid());
        // Ungoverning cancels the pending approval: the record is neither governed nor in
        // transition.
        assertFalse(record(bs).isGoverned() || record(bs).getInTransition());
        // A second attempt on the now ungoverned artifact fails with not_governed_artifact.
        expect(LifecycleException.class, new L10nLifecycle("not_governed_artifact").getString(),
                () -> manageGovernanceApi.ungovernArtifactWithSubtree(bs.get_uuid()));
        login("dave");
        // Without write access the single call throws and audits an ERROR event.
        expect(LifecycleIllegalAccessException.class,
                new L10nLifecycle("cannot_ungovern_user_has_not_write").arg(other.get_uuid()).getString(),
                () -> manageGovernanceApi.ungovernArtifactWithSubtree(other.get_uuid()));
        assertEquals(1, audits(other.get_uuid(), "UNGOVERN", EventResult.ERROR).size());
        // The batch call reports codes instead of throwing; never was never governed and gets
        // NOT_GOVERNED.
        assertEquals(Arrays.asList(ResultCode.NO_WRITE_PERMISSION, ResultCode.NOT_GOVERNED), codes(
                manageGovernanceApi.ungovernArtifactsWithSubtree(Arrays.asList(other.get_uuid(), never.get_uuid()))));
        // The refused attempts leave the pending approval of other untouched.
        assertTrue(record(other).getInTransition());
        logout();
        // After logout the same batch call on other succeeds and ends its governance.
        assertEquals(Arrays.asList(ResultCode.SUCCESS),
                codes(manageGovernanceApi.ungovernArtifactsWithSubtree(Arrays.asList(other.get_uuid()))));
        assertFalse(record(other).isGoverned());
    }
}
