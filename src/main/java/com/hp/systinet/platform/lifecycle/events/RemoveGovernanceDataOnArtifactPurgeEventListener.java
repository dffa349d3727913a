/*
 * Runs before a purge and, unless the event already carries a veto exception, removes governance
 * data for each purged artifact after rejoining its children's subtrees. The uuid set comes from
 * the base class's getUuids, and the same whole set is passed as the excluded artifacts to every
 * rejoin.
 */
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

@EventListenerDescriptor(types = {EventType.PURGE}, placement = EventPlacement.PRE)
public class RemoveGovernanceDataOnArtifactPurgeEventListener extends UnifiedGetArtifactEventListenerAbstract {
    // Used only for the debug trace of purged uuids.
    private static final Log logger = LogFactory.getLog(RemoveGovernanceDataOnArtifactPurgeEventListener.class);

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    @Autowired
    private GovernanceTreeApi governanceTreeApi;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    public RepositoryEvent onEvent(RepositoryEvent repositoryEvent) {
        // The uuids are collected before the veto check and are unused when the event was vetoed.
        Set<Uuid> uuids = getUuids(repositoryEvent);

        // A veto from an earlier listener means no purge happens, so the governance data stays and
        // the event is returned unchanged.
        if (repositoryEvent.getException() instanceof EventVetoException) {
            // event was vetoed, skip it
            return repositoryEvent;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Remove governance data on artifact purge event raised for artifact(s): " + uuids);
        }

        // For each artifact the rejoin comes before its data removal; an earlier artifact's data
        // is already gone when a later artifact's children are rejoined.
        for (Uuid artifactUuid : uuids) {
            // rejoin subtrees of the children without the purged artifacts
            List<Uuid> children = governancePrivateApi.getArtifactsChildren(artifactUuid);
            for (Uuid childUuid : children) {
                // Excluding the whole batch matters: if A and its child B are purged together, B's
                // children rejoin with both A and B excluded, not only B.
                governanceTreeApi.rejoinSubtree(childUuid, uuids);
            }

            // remove governance data
            manageGovernancePrivateApi.removeGovernanceData(artifactUuid);
        }
        return repositoryEvent;
    }
}
