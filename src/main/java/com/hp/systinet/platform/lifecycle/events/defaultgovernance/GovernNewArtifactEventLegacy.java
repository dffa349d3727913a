/*
 * Applies default governance to a document just after it is added, through the older event
 * mechanism that covers all collections.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import com.hp.systinet.platform.lifecycle.events.AllCollectionsEventHandler;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.repository.sdm.ValuesFactory;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the place where new artifact is created and default governance is
 * applied to it.
 */
public class GovernNewArtifactEventLegacy extends AllCollectionsEventHandler {

	@Autowired
	private ManageGovernancePrivateApi manageGovernancePrivateApi;

	@Autowired
	private ValuesFactory valuesFactory;

	public void onEvent(Event ev) throws RepositoryException {
		Event.Type type = ev.getEventType();

		if (Event.Type.AFTER_ADD_DOCUMENT.equals(type)) {

			// Only documents whose metadata has both a UUID and extensions are governed, and any
			// other added document is ignored.
			if (ev.getMeta() != null && ev.getMeta().getUuid() != null && ev.getMeta().getExtensions() != null) {
				// The metadata UUID is converted to the repository Uuid type that the governance
				// API takes.
				Uuid artifactUuid = valuesFactory.toUuid(ev.getMeta().getUuid());
				manageGovernancePrivateApi.defaultGovernance(artifactUuid);
			}
		}
	}

}
