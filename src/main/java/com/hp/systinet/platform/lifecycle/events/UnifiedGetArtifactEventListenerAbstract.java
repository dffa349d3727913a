package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes easy to handle artifacts uuids from uuid, artifacts or uuids properties. The event has only one of them.
 */
public abstract class UnifiedGetArtifactEventListenerAbstract extends LifecycleEventListenerAbstract {

    /**
     * Precedence is the single uuid, then the artifact's uuid, then the uuid list, and only the
     * first non-null source is used. The result is never null; if none is set, it is empty.
     */
    public Set<Uuid> getUuids(RepositoryEvent repositoryEvent) {
        Set<Uuid> uuids = new HashSet<Uuid>();
        if (repositoryEvent.getUuid() != null) {
            uuids.add(repositoryEvent.getUuid());
        } else if (repositoryEvent.getArtifact() != null) {
            uuids.add(repositoryEvent.getArtifact().get_uuid());
        } else if (repositoryEvent.getUuids() != null) {
            uuids.addAll(repositoryEvent.getUuids());
        }
        return uuids;
    }
}
