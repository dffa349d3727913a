/*
 * Before a new artifact is created, stores on it the default governance process that applies to
 * it, or clears that setting when no process applies. The step is skipped for artifacts that are
 * not allowed default governance.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.events.UnifiedGetArtifactEventListenerAbstract;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.springframework.beans.factory.annotation.Autowired;

@EventListenerDescriptor(types = EventType.CREATE, placement = EventPlacement.PRE)
public class GovernNewArtifactHandlerPre extends UnifiedGetArtifactEventListenerAbstract {

	@Autowired
	private ProcessPrivateApi processPrivateApi;
	
	@Autowired
	private ManageGovernancePrivateApi manageGovernancePrivateApi;
	
    public RepositoryEvent onEvent(final RepositoryEvent event) throws EventVetoException {
    	ArtifactBase artifact = event.getArtifact();
		if (manageGovernancePrivateApi.isAllowedDefaultGovernance(artifact.get_uuid())) {
			// The lookup can return null when no process fits this artifact.
			GovernanceProcess defaultProcess = processPrivateApi.getDefaultProcessForArtifact(artifact);
			// An explicit null is set instead of skipping the call, so an artifact that is allowed
			// default governance always ends up with the setting written.
			if (defaultProcess != null) processPrivateApi.setDefaultProcessForArtifact(artifact,
					defaultProcess.getId());
			else processPrivateApi.setDefaultProcessForArtifact(artifact, null);
		}
        return event;
    }
    
}
