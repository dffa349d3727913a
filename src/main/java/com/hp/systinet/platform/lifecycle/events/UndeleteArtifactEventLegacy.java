/*
 * Reacts to legacy AFTER_UNDELETE_DOCUMENT events by resolving the event's path to an artifact
 * uuid and handing it to manageGovernancePrivateApi.handleArtifactUndelete.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.repository.IdentifierResolver;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import org.springframework.beans.factory.annotation.Autowired;

public class UndeleteArtifactEventLegacy extends AllCollectionsEventHandler {

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    @Autowired
    private IdentifierResolver identifierResolver;

    public void onEvent(Event event) throws RepositoryException {
        Event.Type type = event.getEventType();


        if (Event.Type.AFTER_UNDELETE_DOCUMENT.equals(type)) {
            // Other event types are ignored, and a path that resolves to no uuid leaves governance
            // untouched.
            Uuid artifactUuid = identifierResolver.getArtifactUuid(event.getPath());
            if (artifactUuid != null) {
                manageGovernancePrivateApi.handleArtifactUndelete(artifactUuid);
            }
        }
    }

}
