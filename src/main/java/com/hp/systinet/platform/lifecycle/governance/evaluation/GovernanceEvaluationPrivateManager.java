/*
 * Extends the public manager with an evaluation call that can also throw on refusal and fire audit
 * events.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation;

import com.hp.systinet.repository.sdm.ArtifactBase;

public interface GovernanceEvaluationPrivateManager extends GovernanceEvaluationManager {
    
    GovernanceEvaluationResult evaluateArtifact(ArtifactBase artifact, boolean throwException, boolean fireAuditEvent);

}
