/*
 * After an artifact is created or updated, collects its relations and asks governance to spread
 * along them. On create the artifact is loaded again with its incoming relations and outgoing ones
 * are dropped; on update the event artifact is used and incoming ones are dropped. The relations
 * come from the initialized relation properties through the lifecycle common API.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Constructs and processes new relations, which were created or updated on updated or created artifact
 */
@EventListenerDescriptor(types = {EventType.UPDATE, EventType.CREATE}, placement = EventPlacement.POST)
public class NewRelationEventListener extends LifecycleEventListenerAbstract {

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private RepositoryService repository;

    /**
     * {@inheritDoc}
     */
    public RepositoryEvent onEvent(RepositoryEvent event) throws EventVetoException {
        // On update, only the relation properties loaded in the event's artifact are considered.
        ArtifactBase updatedArtifact = event.getArtifact();

        // on create, reload the artifact together with its incoming relations
        if (event.getType().equals(EventType.CREATE)) {
            // A reload that returns null leaves the relation list empty.
            updatedArtifact = repository.getArtifact(updatedArtifact.get_uuid(), ArtifactPartSelector.INCOMING_RELATIONS);
        }

        List<Relation> relations = new LinkedList<Relation>();
        if (updatedArtifact != null) {
            for (PropertyDescriptor descriptor : updatedArtifact.getArtifactDescriptor().enumerateRelations()) {
                // Uninitialized relation properties are skipped, so relations that were not loaded
                // or sent add nothing.
                if (updatedArtifact.isPropertyInitialized(descriptor.getPropertyName())) {
                    relations.addAll(lifecycleCommonPrivateApi.getRelation(updatedArtifact, descriptor));
                }
            }
        }

        Iterator<Relation> iterator = relations.iterator();
        while (iterator.hasNext()) {
            Relation relation = iterator.next();
            // In case of the update act only on Outgoing relations
            // In case of the create act only on Incoming relations
            if ((event.getType().equals(EventType.CREATE) && relation.isOutgoing())
                || (event.getType().equals(EventType.UPDATE) && relation.isIncoming())){
                // Removing through the iterator lets the list shrink while it is being walked
                // without a ConcurrentModificationException.
                iterator.remove();
            }
        }

        // Called even when no relations remain, with an empty list.
        governancePrivateApi.governTransitivelyAlongRelations(relations);
        return event;
    }
}
