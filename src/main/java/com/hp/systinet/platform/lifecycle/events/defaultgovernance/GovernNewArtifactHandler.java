/*
 * Applies default governance to each newly created artifact after the create operation, as long as
 * the governance API allows default governance for that artifact's UUID.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import com.hp.systinet.platform.lifecycle.events.UnifiedGetArtifactEventListenerAbstract;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the place where new artifact is created and default governance is
 * applied to it, if allowed.
 */
@EventListenerDescriptor(types = EventType.CREATE, placement = EventPlacement.POST)
public class GovernNewArtifactHandler extends UnifiedGetArtifactEventListenerAbstract {

	@Autowired
	private ManageGovernancePrivateApi manageGovernancePrivateApi;

	public RepositoryEvent onEvent(final RepositoryEvent event) throws EventVetoException {
		ArtifactBase artifact = event.getArtifact();
		// Artifacts that are not allowed default governance are left untouched. The check uses
		// only the UUID, while the governance call takes the whole artifact.
		if (manageGovernancePrivateApi.isAllowedDefaultGovernance(artifact.get_uuid()))
			manageGovernancePrivateApi.defaultGovernance(artifact);
		// The event is returned unchanged, so later listeners see the same event.
		return event;
	}

}
