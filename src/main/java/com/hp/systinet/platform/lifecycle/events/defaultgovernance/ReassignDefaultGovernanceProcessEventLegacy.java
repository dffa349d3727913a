/*
 * After a document update, reevaluates the default governance process of the updated artifact, but
 * only when the pre-update handler marked that same artifact earlier in the same thread. The check
 * clears the mark, so each mark triggers at most one reassignment.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import com.hp.systinet.platform.lifecycle.events.AllCollectionsEventHandler;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ValuesFactory;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import org.springframework.beans.factory.annotation.Autowired;

public class ReassignDefaultGovernanceProcessEventLegacy extends AllCollectionsEventHandler {

	@Autowired
	private ValuesFactory valuesFactory;
	
	@Autowired
	private RepositoryService repository;
	
	@Autowired
	private ReassignDefaultGovernanceProcessEventLegacyPre legacyPre;
	
	@Autowired
	private ReassignDefaultGovernanceProcessEventListener listener;
	
	public void onEvent(Event ev) throws RepositoryException {
		Event.Type type = ev.getEventType();
		if (Event.Type.AFTER_UPDATE_DOCUMENT.equals(type)) {
			if (ev.getMeta() != null && ev.getMeta().getUuid() != null) {
				Uuid artifactUuid = valuesFactory.toUuid(ev.getMeta().getUuid());
				// only artifacts marked by the pre-update handler are reevaluated
				if (legacyPre.isArtifactToReevaluate(artifactUuid)) {
					// The artifact is read again after the update, so the listener works on its
					// updated state.
					ArtifactBase artifact = repository.getArtifact(artifactUuid);
					listener.reassignDefaultProcessIfNecessary(artifact);
				}
			}
		}

	}
}
