package com.hp.systinet.repository.traversal.rule;

import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the named traversal rule sets. At start it holds {@value #AGGREGATION}, made from the
 * metadata: one outgoing rule per relation property marked as aggregation, from the type declaring
 * it to the relation's target type.
 */
public class TraversalRuleSetStorage {

    /** Name of the rule set that governance of whole artifact trees follows. */
    public static final String AGGREGATION = "aggregation";

    @Autowired
    private ArtifactRegistry artifactRegistry;

    private final Map<String, NamedTraversalRuleSet> ruleSets = new ConcurrentHashMap<String, NamedTraversalRuleSet>();

    /**
     * Builds the aggregation rule set from the metadata.
     */
    public void init() {
        List<AtomicTraversalRule> rules = new ArrayList<AtomicTraversalRule>();
        for (ArtifactDescriptor type : artifactRegistry.enumerateArtifactDescriptors()) {
            ArtifactDescriptor parent = type.getExtendedArtifactDescriptor();
            for (PropertyDescriptor relation : type.enumerateRelations(false)) {
                // inherited properties are the parent's descriptors: their rule is the parent's
                if (relation.isAggregation()
                        && (parent == null || parent.getPropertyDescriptor(relation.getPropertyName()) != relation)) {
                    rules.add(new AtomicTraversalRule(type.getSdmName(), relation.getPropertyName(),
                            relation.getTargetSdmName(), RelationshipDirection.OUTGOING));
                }
            }
        }
        save(new NamedTraversalRuleSet(AGGREGATION, rules.toArray(new AtomicTraversalRule[rules.size()])));
    }

    /**
     * Returns the rule set of the name, null when none is stored.
     */
    public NamedTraversalRuleSet get(String name) {
        return ruleSets.get(name);
    }

    /**
     * Stores the rule set under its name, replacing one of the same name.
     */
    public void save(NamedTraversalRuleSet ruleSet) {
        ruleSets.put(ruleSet.getName(), ruleSet);
    }
}
