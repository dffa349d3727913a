package com.hp.systinet.repository.traversal.rule;

/**
 * Direction in which a traversal follows relations, seen from the artifact it stands on.
 */
public enum RelationshipDirection {
    /** Relations from the artifact to others. */
    OUTGOING,
    /** Relations from others to the artifact. */
    INCOMING
}
