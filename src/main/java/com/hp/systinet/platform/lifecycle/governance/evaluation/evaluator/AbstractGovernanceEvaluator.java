/*
 * Base for governance evaluators that supplies the refusal message. The message is built from a
 * configured localization bundle and key, with the artifact's UUID as its single argument.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator;

import com.hp.systinet.platform.l10n.L10nVariableBundle;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluator;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractGovernanceEvaluator implements GovernanceEvaluator {

    private String bundle;
    private String key;


    public String getFailedMessage(ArtifactBase artifact) {
        // Both bundle and key must be set; their setters are marked @Required so the container
        // enforces this at configuration time.
        return new L10nVariableBundle(bundle, key).arg(artifact.get_uuid()).toString();
    }

    @Required
    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    @Required
    public void setKey(String key) {
        this.key = key;
    }
}
