/*
 * Checks whether an artifact may be governed. Three evaluators decide this: the artifact is not
 * deleted, it has no governance record yet, and the current user may write it. Each test builds
 * artifacts with the base class helpers, calls evaluateArtifact, and checks both the overall
 * result and each evaluator's own result. The three-argument form, as the last test shows, takes a
 * flag to throw a LifecycleException and a flag to write a GOVERN audit event carrying the
 * refusing evaluator's message.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.governance.GovernanceTestBase;
import com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator.ArtifactIsNotDeleted;
import com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator.GovernanceRecordNotExists;
import com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator.UserHasWritePermission;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Whether an artifact may be governed (job 15).
 */
public class GovernanceEvaluationManagerImplTest extends GovernanceTestBase {

    @Autowired
    private GovernanceEvaluationPrivateManager evaluationManager;

    /**
     * Builds the localized refusal text for an evaluator key, with the artifact UUID as its only
     * argument, so assertions can compare whole messages.
     */
    private static String message(String evaluatorKey, ArtifactBase artifact) {
        return new L10nLifecycle(evaluatorKey).arg(artifact.get_uuid()).getString();
    }

    @Test
    public void evaluateArtifactAllowsAWritableArtifactNotGovernedYet() {
        login("alice");
        ArtifactBase bs = service();

        // The artifact is new, writable by its creator and not governed, so every evaluator
        // passes.
        GovernanceEvaluationResult result = evaluationManager.evaluateArtifact(bs);

        assertTrue(result.getResult());
        assertTrue(result.getResultForEvaluator(ArtifactIsNotDeleted.class));
        assertTrue(result.getResultForEvaluator(GovernanceRecordNotExists.class));
        assertTrue(result.getResultForEvaluator(UserHasWritePermission.class));
    }

    @Test
    public void eachEvaluatorRefusesItsCase() {
        GovernanceProcess process = process("businessServiceArtifact");
        login("alice");
        ArtifactBase governed = service();
        govern(process, governed);
        ArtifactBase deleted = service();
        repositoryService.deleteArtifact(deleted.get_uuid());
        // The artifact is read again after deleting, so the evaluated instance carries the deleted
        // state rather than the copy taken before.
        deleted = repositoryService.getArtifact(deleted.get_uuid());
        ArtifactBase readOnly = service();
        readOnlyFor("dave", readOnly.get_uuid());

        // The governed and deleted artifacts are evaluated while the creator is still logged in,
        // so their write-permission evaluator passes; only the read-only case switches user.
        GovernanceEvaluationResult ofGoverned = evaluationManager.evaluateArtifact(governed);
        GovernanceEvaluationResult ofDeleted = evaluationManager.evaluateArtifact(deleted);
        login("dave");
        GovernanceEvaluationResult ofReadOnly = evaluationManager.evaluateArtifact(readOnly);

        // Every artifact fails overall, but each one fails only its own evaluator while the other
        // two pass.
        assertFalse(ofGoverned.getResult() || ofDeleted.getResult() || ofReadOnly.getResult());
        assertFalse(ofGoverned.getResultForEvaluator(GovernanceRecordNotExists.class));
        assertTrue(ofGoverned.getResultForEvaluator(ArtifactIsNotDeleted.class)
                && ofGoverned.getResultForEvaluator(UserHasWritePermission.class));
        assertFalse(ofDeleted.getResultForEvaluator(ArtifactIsNotDeleted.class));
        assertTrue(ofDeleted.getResultForEvaluator(GovernanceRecordNotExists.class)
                && ofDeleted.getResultForEvaluator(UserHasWritePermission.class));
        assertFalse(ofReadOnly.getResultForEvaluator(UserHasWritePermission.class));
        assertTrue(ofReadOnly.getResultForEvaluator(ArtifactIsNotDeleted.class)
                && ofReadOnly.getResultForEvaluator(GovernanceRecordNotExists.class));
    }

    @Test
    public void refusalsAreAuditedAndThrownOnRequest() {
        GovernanceProcess process = process("businessServiceArtifact");
        login("alice");
        ArtifactBase governed = service();
        govern(process, governed);

        // With throwing off and auditing on, no exception is raised, but one ERROR audit is
        // written holding the governance-record evaluator's message.
        GovernanceEvaluationResult result = evaluationManager.evaluateArtifact(governed, false, true);
        assertFalse(result.getResult());
        assertTrue(result.getResultForEvaluator(UserHasWritePermission.class));
        assertEquals(message("evaluator.governanceRecordNotExists", governed),
                audits(governed.get_uuid(), "GOVERN", EventResult.ERROR).get(0).getMessage());

        // With throwing on and auditing off, the exception wraps the same evaluator message in
        // governance_evaluation_failed, and the audit count stays at one.
        expect(LifecycleException.class, new L10nLifecycle("governance_evaluation_failed").arg(governed.get_uuid())
                .arg(message("evaluator.governanceRecordNotExists", governed)).getString(),
                () -> evaluationManager.evaluateArtifact(governed, true, false));
        assertEquals(1, audits(governed.get_uuid(), "GOVERN", EventResult.ERROR).size());
    }
}
