/*
 * Relation value carrying both ends: the target is passed to AbstractRelation and the source uuid
 * is kept here, so event handlers can hand whole relations to governance.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.properties.support.AbstractRelation;

/**
 * Hold src uuid for relation for event handler
 *
 */
public class EventHandlerRelationHolder extends AbstractRelation {

    private Uuid sourceUuid;

    public EventHandlerRelationHolder(Uuid sourceArtifact, Uuid targetArtifact) {
        super(targetArtifact);
        this.sourceUuid = sourceArtifact;
    }

    public Uuid getSourceId() {
        return sourceUuid;
    }

}
