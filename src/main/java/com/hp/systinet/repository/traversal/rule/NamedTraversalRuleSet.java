package com.hp.systinet.repository.traversal.rule;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Named set of traversal rules; a relation is followed when any rule of the set matches it.
 */
public class NamedTraversalRuleSet {

    private final String name;

    private final List<AtomicTraversalRule> rules;

    /**
     * Creates the set.
     */
    public NamedTraversalRuleSet(String name, AtomicTraversalRule[] rules) {
        this.name = name;
        this.rules = Collections.unmodifiableList(Arrays.asList(rules.clone()));
    }

    /**
     * Returns the name of the set.
     */
    public String getName() {
        return name;
    }

    /**
     * Tells whether any rule of the set follows the relation (see
     * {@link AtomicTraversalRule#matches}).
     */
    public boolean matches(ArtifactDescriptor source, String relation, ArtifactDescriptor target,
            RelationshipDirection direction) {
        for (AtomicTraversalRule rule : rules) {
            if (rule.matches(source, relation, target, direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name + rules;
    }
}
