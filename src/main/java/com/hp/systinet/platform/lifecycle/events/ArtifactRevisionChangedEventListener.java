/*
 * After an artifact update, asks the governance API to recompute the artifact's lifecycle status
 * when the update made a new revision rather than changing the current one in place.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.repository.events.EventListenerAbstract;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.events.SdmModelType;
import com.hp.systinet.repository.exceptions.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This listener sets new lifecycle status of artifact based on revision changed
 */
@EventListenerDescriptor(types = {EventType.UPDATE}, artifactSdmNames = {}, placement = EventPlacement.POST, sdmModels = {SdmModelType.PUBLIC, SdmModelType.SYSTEM})
public class ArtifactRevisionChangedEventListener extends EventListenerAbstract {

    // Governance API that recomputes the lifecycle status when the revision changes.
    @Autowired
    private GovernancePrivateApi governanceApi;

    /**
     * {@inheritDoc}
     */
    public void init() {
    }

    /**
     * {@inheritDoc}
     */
    public RepositoryEvent onEvent(RepositoryEvent event) throws RepositoryException {
        // The descriptor already limits this listener to UPDATE, so this check also filters out
        // in-place updates: an update with isUpdateInPlace true leaves the status untouched, and
        // any other update recomputes it.
        if (event.getType().equals(EventType.UPDATE) && !event.getUpdateCommand().isUpdateInPlace()) {
            // change lifecycle status
            governanceApi.setLifecycleArtifactStatusOnRevChanged(event.getArtifact().get_uuid());
        }
        // The event is returned unchanged; the status change is a side effect only.
        return event;
    }
}
