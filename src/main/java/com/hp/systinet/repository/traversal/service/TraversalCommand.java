package com.hp.systinet.repository.traversal.service;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.traversal.rule.NamedTraversalRuleSet;

/**
 * What to traverse: the rule set, the start artifact and the maximal depth.
 */
public class TraversalCommand {

    /** Depth meaning no limit. */
    public static final int UNLIMITED = -1;

    private final NamedTraversalRuleSet ruleSet;
    private final ArtifactBase start;
    private int maximalDepth = UNLIMITED;

    /**
     * Creates a command traversing from the start artifact along the rule set, without depth limit.
     */
    public TraversalCommand(NamedTraversalRuleSet ruleSet, ArtifactBase start) {
        this.ruleSet = ruleSet;
        this.start = start;
    }

    public NamedTraversalRuleSet getRuleSet() {
        return ruleSet;
    }

    public ArtifactBase getStart() {
        return start;
    }

    public int getMaximalDepth() {
        return maximalDepth;
    }

    /**
     * Sets how many relations away from the start artifact the traversal goes; 1 gives the direct
     * neighbours, {@link #UNLIMITED} no limit.
     */
    public void setMaximalDepth(int maximalDepth) {
        this.maximalDepth = maximalDepth;
    }
}
