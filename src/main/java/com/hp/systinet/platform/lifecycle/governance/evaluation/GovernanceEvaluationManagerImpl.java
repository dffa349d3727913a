/*
 * Runs every injected GovernanceEvaluator against an artifact and combines their verdicts into one
 * result. The overall result is true only when no evaluator refuses. When an evaluator refuses,
 * the caller's flags decide what else happens: the manager can log at debug level, fire an audit
 * event, or throw a LifecycleException. The result also keeps each evaluator's own verdict, keyed
 * by its class.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.audit.LifecycleGovernaceEvent;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GovernanceEvaluationManagerImpl implements GovernanceEvaluationPrivateManager {

    private static final Log logger = LogFactory.getLog(GovernanceEvaluationManagerImpl.class);

    /**
     * The evaluator list is optional. With no evaluator beans it stays empty, no check runs, and
     * the result is true.
     */
    @Autowired(required = false)
    private List<GovernanceEvaluator> evaluators = new ArrayList<GovernanceEvaluator>();

    @Autowired(required = true)
    private EventFactory eventFactory;

    public GovernanceEvaluationResult evaluateArtifact(ArtifactBase artifact) {
        // The convenience form only reports results: it neither fires audit events nor throws.
        return evaluateArtifact(artifact, false, false);
    }

    public GovernanceEvaluationResult evaluateArtifact(ArtifactBase artifact, boolean throwException,
            boolean fireAuditEvent) {

        GovernanceEvaluationResultImpl result = new GovernanceEvaluationResultImpl();

        for (GovernanceEvaluator evaluator : evaluators) {
            boolean evaluatorResult = evaluator.canGovernArtifact(artifact);

            if (evaluatorResult == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Governance was not allowed by " + evaluator.getClass().getCanonicalName()
                            + " with fail message: " + evaluator.getFailedMessage(artifact));
                }
                // The audit event is fired before the exception is thrown, so a refusal is
                // recorded even when evaluation aborts. When throwing, the refusing evaluator's
                // result is not added and later evaluators do not run.
                if (fireAuditEvent) {
                    handleFireAuditEvent(evaluator, artifact);
                }

                if (throwException) {
                    handleThrowException(evaluator, artifact);
                }
            }
            // Keyed by class, so two evaluators of the same class overwrite each other's map
            // entry. Both still count toward the combined result.
            result.addResult(evaluator.getClass(), evaluatorResult);
        }
        return result;
    }

    private void handleFireAuditEvent(GovernanceEvaluator evaluator, ArtifactBase artifact) {
        Event ae = eventFactory.createEvent(LifecycleGovernaceEvent.getBaseDescriptor(),
                LifecycleGovernaceEvent.GOVERN, EventResult.ERROR, artifact.get_uuid().toString(), evaluator
                        .getFailedMessage(artifact));
        EventDispatcher.fire(ae);
    }

    private void handleThrowException(GovernanceEvaluator evaluator, ArtifactBase artifact) {
        throw new LifecycleException(new L10nLifecycle("governance_evaluation_failed").arg(artifact.get_uuid()).arg(
                evaluator.getFailedMessage(artifact)));
    }

    private class GovernanceEvaluationResultImpl implements GovernanceEvaluationResult {

        private boolean result = true;

        private Map<Class<? extends GovernanceEvaluator>, Boolean> results = new HashMap<Class<? extends GovernanceEvaluator>, Boolean>();

        public GovernanceEvaluationResultImpl() {
        }

        public void addResult(Class<? extends GovernanceEvaluator> clazz, boolean resultValue) {
            results.put(clazz, resultValue);
            // The combined result starts true and is ANDed with each verdict, so one false keeps
            // it false. For example, true, false, true gives false.
            result = result & resultValue;
        }

        public boolean getResult() {
            return result;
        }

        public boolean getResultForEvaluator(Class<? extends GovernanceEvaluator> clazz) {
            Boolean resultForClazz = results.get(clazz);
            // A class that was never evaluated reads as false, the same as an explicit refusal.
            return ((resultForClazz != null) && (resultForClazz == true));
        }

    }

}
