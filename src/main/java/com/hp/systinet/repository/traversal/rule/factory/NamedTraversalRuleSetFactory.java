package com.hp.systinet.repository.traversal.rule.factory;

import com.hp.systinet.repository.traversal.rule.AtomicTraversalRule;
import com.hp.systinet.repository.traversal.rule.NamedTraversalRuleSet;

/**
 * Creates named traversal rule sets.
 */
public class NamedTraversalRuleSetFactory {

    /**
     * Creates a set of the given rules under the given name.
     */
    public NamedTraversalRuleSet create(String name, AtomicTraversalRule[] rules) {
        return new NamedTraversalRuleSet(name, rules);
    }
}
