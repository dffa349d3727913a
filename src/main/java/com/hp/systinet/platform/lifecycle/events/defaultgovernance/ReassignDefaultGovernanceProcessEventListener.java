/*
 * Before-and-after flow for an update or property set that has been stored: when the event context
 * carries the lifecycleNewDefaultGovernanceProcess flag for an artifact allowed default
 * governance, the flag is taken out and the artifact's governance is brought in line with its
 * current default process. The PRE-phase listener in this package sets that flag when category
 * values changed. The default process is compared with the governance record: an ungoverned
 * artifact is governed with the default, one governed under another process is ungoverned with its
 * subtree and governed again, and one governed with no default left is ungoverned.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.events.LifecycleEventListenerAbstract;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.RepositoryException;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.springframework.beans.factory.annotation.Autowired;

@EventListenerDescriptor(
        types = {EventType.UPDATE, EventType.SET_PROPERTY},
        placement = EventPlacement.POST)
public class ReassignDefaultGovernanceProcessEventListener extends LifecycleEventListenerAbstract {

    @Autowired
    private ProcessPrivateApi processPrivateApi;

    @Autowired
    private ManageProcessApi manageProcessApi;

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    @Autowired
    private GovernanceApi governanceApi;

    public RepositoryEvent onEvent(RepositoryEvent repositoryEvent) throws RepositoryException {
        ArtifactBase artifact = repositoryEvent.getArtifact();

        if (artifact != null && manageGovernancePrivateApi.isAllowedDefaultGovernance(artifact.get_uuid()) && repositoryEvent.getEventContext().containsKey("lifecycleNewDefaultGovernanceProcess")) {
            // The flag is removed before reassigning, so the same event context cannot trigger the
            // reassignment a second time.
            repositoryEvent.getEventContext().remove("lifecycleNewDefaultGovernanceProcess");
            reassignDefaultProcessIfNecessary(artifact);
        }

        return repositoryEvent; 
    }

    // Public, so it can also run outside an event; process is null when no default applies, and if
    // the artifact is also ungoverned nothing is done.
    public void reassignDefaultProcessIfNecessary(ArtifactBase artifact) {
        GovernanceProcess process = processPrivateApi.getDefaultProcessForArtifact(artifact);
        GovernanceRecord record = governanceApi.getGovernanceRecord(artifact.get_uuid());

        // match default to assigned governance process
        if ((record == null || !record.isGoverned()) && process != null) {
            defaultGovernance(artifact, process);

        } else if (record != null && record.isGoverned()) {

            // Example: governed under process A with default now B, so the subtree is ungoverned
            // and then governed under B; governed under B with default B, so nothing changes.
            if (process != null && !record.getProcessId().equals(process.getId())) {
                // re-assign to appropriate governance process
                manageGovernancePrivateApi.defaultUngovernArtifactWithSubtree(artifact.get_uuid());
                defaultGovernance(artifact, process);

            } else if (process == null) {
                // silently unassign from process
                manageGovernancePrivateApi.defaultUngovernArtifactWithSubtree(artifact.get_uuid());

            }
        }
    }

    // Shared by the first-time and the reassign branches: the chosen process id is stored as the
    // artifact's default before default governance is applied.
    private void defaultGovernance(ArtifactBase artifact, GovernanceProcess process) {
        processPrivateApi.setDefaultProcessForArtifact(artifact, process.getId());
        manageGovernancePrivateApi.defaultGovernance(artifact);
    }
}
