package com.hp.systinet.repository.traversal.rule.factory;

import com.hp.systinet.repository.traversal.rule.AtomicTraversalRule;
import com.hp.systinet.repository.traversal.rule.RelationshipDirection;

/**
 * Creates traversal rules.
 */
public class AtomicTraversalRuleFactory {

    /**
     * Creates a rule following every relation in the given direction from artifacts of the given
     * type or its subtypes ("artifactBase": any type) to artifacts of any type.
     */
    public AtomicTraversalRule createArtifactRule(String sdmName, RelationshipDirection direction) {
        return new AtomicTraversalRule(sdmName, null, null, direction);
    }
}
