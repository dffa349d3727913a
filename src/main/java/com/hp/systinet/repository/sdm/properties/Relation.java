package com.hp.systinet.repository.sdm.properties;

/**
 * A relation between two artifacts, seen from the artifact it was read from.
 */
public interface Relation {

    /**
     * Uuid of the source artifact.
     */
    Uuid getSourceId();

    /**
     * Uuid of the target artifact.
     */
    Uuid getTargetId();

    /**
     * Name of the relation property of the source artifact.
     */
    String getName();

    /**
     * True when read from the source artifact.
     */
    boolean isOutgoing();

    /**
     * True when read from the target artifact.
     */
    boolean isIncoming();

    /**
     * True when the target artifact is deleted.
     */
    boolean isTargetDeleted();

    /**
     * True when the relation pins a revision of the target.
     */
    boolean isExact();

    /**
     * The pinned target revision of an exact relation, else null.
     */
    Integer getTargetRevision();
}
