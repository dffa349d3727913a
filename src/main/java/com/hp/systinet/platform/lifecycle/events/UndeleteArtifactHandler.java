/*
 * Post-phase UNDELETE listener that hands every uuid the event carries, taken from its single
 * uuid, its artifact or its uuid list, to manageGovernancePrivateApi.handleArtifactUndelete and
 * returns the event unchanged.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.properties.Uuid;

import org.springframework.beans.factory.annotation.Autowired;

@EventListenerDescriptor(types = EventType.UNDELETE, placement = EventPlacement.POST)
public class UndeleteArtifactHandler extends UnifiedGetArtifactEventListenerAbstract {

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    @Override
    public RepositoryEvent onEvent(RepositoryEvent event) throws EventVetoException {
        // getUuids reads only the first of the three sources that is set; with none set it returns
        // an empty set and nothing is handled.
        for (Uuid uuid : getUuids(event)) {
            manageGovernancePrivateApi.handleArtifactUndelete(uuid);
        }
        return event;
    }
}
