/*
 * Legacy before-remove handler that hands each artifact uuid given by its base class to
 * manageGovernancePrivateApi.processUngovernArtifactOnDeletion.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.repository.sdm.properties.Uuid;

import org.springframework.beans.factory.annotation.Autowired;

public class UngovernArtifactOnDeletionEventLegacy extends BeforeRemoveDocumentAbstractEventLegacy {

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    @Override
    public boolean acceptHandlerPurgedOperation() {
        // Answers false for purged operations; how that is used is up to the base class.
        return false;
    }

    @Override
    public void processArtifact(Uuid artifactUuid) {
        manageGovernancePrivateApi.processUngovernArtifactOnDeletion(artifactUuid);
    }

}
