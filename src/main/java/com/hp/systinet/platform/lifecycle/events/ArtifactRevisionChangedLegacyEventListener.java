/*
 * Registered on every artifact collection by the base class, this handler reacts to meta updates
 * that are not in place. It converts the uuid from the event meta and passes it to the governance
 * API to set the lifecycle status for the new revision.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.repository.sdm.ValuesFactory;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listen for updates of artifacts to check that revision changed.
 *
 */
public class ArtifactRevisionChangedLegacyEventListener extends AllCollectionsEventHandler {
    /**
     * Converts the uuid held in the event meta into the repository Uuid type.
     */
    @Autowired
    private ValuesFactory vf;

    @Autowired
    private GovernancePrivateApi governanceApi;

    /**
     * {@inheritDoc}
     */
    public void onEvent(Event ev) throws RepositoryException {
        // Other event types, and in-place meta updates, are ignored.
        if (ev.getEventType().equals(Event.Type.AFTER_UPDATE_META) && !ev.getMeta().isInplace()) {
            // revision changed, update lifecycle status
            Uuid uuid = vf.toUuid(ev.getMeta().getUuid());
            governanceApi.setLifecycleArtifactStatusOnRevChanged(uuid);
        }
    }
}
