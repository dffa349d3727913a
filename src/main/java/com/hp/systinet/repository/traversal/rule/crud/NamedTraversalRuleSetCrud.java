package com.hp.systinet.repository.traversal.rule.crud;

import com.hp.systinet.repository.traversal.rule.NamedTraversalRuleSet;
import com.hp.systinet.repository.traversal.rule.TraversalRuleSetStorage;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads named traversal rule sets from the {@link TraversalRuleSetStorage}.
 */
public class NamedTraversalRuleSetCrud {

    @Autowired
    private TraversalRuleSetStorage storage;

    /**
     * Returns the stored rule set of the name (e.g. "aggregation").
     *
     * @throws IllegalArgumentException when no set of that name is stored
     */
    public NamedTraversalRuleSet getTraversalRuleSet(String name) {
        NamedTraversalRuleSet ruleSet = storage.get(name);
        if (ruleSet == null) {
            throw new IllegalArgumentException("No traversal rule set named " + name);
        }
        return ruleSet;
    }
}
