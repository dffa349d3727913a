/*
 * Handles purge removals only, deleting the artifact's governance data after the base class has
 * rejoined its children's subtrees.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.repository.sdm.properties.Uuid;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Purge artifact surrogate
 *
 */
public class RemoveGovernanceDataOnArtifactPurgeEventLegacy extends BeforeRemoveDocumentAbstractEventLegacy {
    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    @Override
    public boolean acceptHandlerPurgedOperation() {
        // True makes the base class accept only events whose purge flag is set.
        return true;
    }

    @Override
    public void processArtifact(Uuid artifactUuid) {
        // Runs after the children were rejoined, so the tree no longer depends on this data.
        manageGovernancePrivateApi.removeGovernanceData(artifactUuid);
    }
}
