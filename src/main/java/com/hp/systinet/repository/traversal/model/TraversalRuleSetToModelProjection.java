package com.hp.systinet.repository.traversal.model;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.traversal.rule.NamedTraversalRuleSet;
import com.hp.systinet.repository.traversal.rule.RelationshipDirection;
import com.hp.systinet.repository.traversal.rule.TraversalRuleSetStorage;

/**
 * Projects a traversal rule set onto the metadata model: tells which relations of the model the
 * set follows.
 */
public class TraversalRuleSetToModelProjection {

    /**
     * Tells whether the rule set follows the outgoing relation of the given name from an artifact of
     * the source type to one of the target type.
     *
     * @param ruleSet the rule set, e.g. "aggregation"
     * @param source type of the artifact holding the relation
     * @param relationName name of the relation property
     * @param target type of the related artifact
     * @param storage storage of the rule sets; the given set is complete, so it is not read
     */
    public Boolean isRelationshipTraversed(NamedTraversalRuleSet ruleSet, ArtifactDescriptor source, String relationName,
            ArtifactDescriptor target, TraversalRuleSetStorage storage) {
        return Boolean.valueOf(ruleSet.matches(source, relationName, target, RelationshipDirection.OUTGOING));
    }
}
