package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Event listener handling ungovernance on artifact delete event.
 */
@EventListenerDescriptor(types = EventType.DELETE, placement = EventPlacement.PRE)
public class UngovernArtifactOnDeletionEventListener extends UnifiedGetArtifactEventListenerAbstract {

    private static final Log logger = LogFactory.getLog(UngovernArtifactOnDeletionEventListener.class);

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    @Autowired
    private GovernanceTreeApi governanceTreeApi;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    /**
     * High level implementation of event listener
     * @param repositoryEvent - repository event
     * @return repository event
     */
    @Override
    public RepositoryEvent onEvent(RepositoryEvent repositoryEvent) {
        // A vetoed delete does not proceed, so nothing is rejoined or ungoverned.
        if (repositoryEvent.getException() instanceof EventVetoException) {
            return repositoryEvent;
        }
        // A bulk delete can carry several uuids. The whole set is passed to each rejoin, so
        // artifacts deleted in the same event count as affected.
        Set<Uuid> uuids = getUuids(repositoryEvent);
        if (logger.isDebugEnabled()) {
            logger.debug("Ungovern on artifact delete event arised for artifact(s): " + uuids);
        }
        for (Uuid artifactUuid : uuids) {
            // do the tree rejoin - all direct children are considered to no longer be in the tree
            //  so  the entire eon below them is excluded from whole rejoin process
            List<Uuid> children = governancePrivateApi.getArtifactsChildren(artifactUuid);
            for(Uuid childUuid:children){
                // The non-rejoined uuids returned here are not used.
                governanceTreeApi.rejoinSubtree(childUuid,uuids);
            }
            // process ungovern procedure
            manageGovernancePrivateApi.processUngovernArtifactOnDeletion(artifactUuid);
        }
        return repositoryEvent;
    }

}
