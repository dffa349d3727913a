/*
 * Base for relation values: an outgoing, non-exact relation with no source or name whose target is
 * fixed at construction; subclasses override the getters to supply real values.
 */
package com.hp.systinet.repository.sdm.properties.support;

import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.io.Serializable;

/**
 * Base of relation values: an outgoing, non-exact relation to a target; subclasses add the rest.
 */
public abstract class AbstractRelation implements Relation, Serializable {

    private static final long serialVersionUID = 1L;

    private final Uuid targetId;

    /**
     * A relation to the given target.
     */
    protected AbstractRelation(Uuid targetId) {
        this.targetId = targetId;
    }

    public Uuid getTargetId() {
        return targetId;
    }

    public Uuid getSourceId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isOutgoing() {
        return true;
    }

    /**
     * Derived from isOutgoing, so a subclass that overrides only isOutgoing stays consistent.
     */
    public boolean isIncoming() {
        return !isOutgoing();
    }

    public boolean isTargetDeleted() {
        return false;
    }

    public boolean isExact() {
        return false;
    }

    public Integer getTargetRevision() {
        return null;
    }

    @Override
    public String toString() {
        // Uses the getters so that subclass values appear; the base class alone prints "null
        // -null-> " plus the target.
        return getSourceId() + " -" + getName() + "-> " + targetId;
    }
}
