package com.hp.systinet.platform.lifecycle.governance.evaluation;

/**
 * The answers of the governance evaluators for one artifact.
 */
public interface GovernanceEvaluationResult {

    /**
     * True if every evaluator allowed the governance.
     */
    public boolean getResult();

    /**
     * True if the evaluator of the given class ran and allowed the governance.
     */
    public boolean getResultForEvaluator(Class<? extends GovernanceEvaluator> clazz);
}
