/*
 * Runs before a move-to-domain and keeps a governed artifact tree together in one domain. A
 * non-root member may only be moved to the domain its root already has, otherwise the move is
 * vetoed. Once the check passes, every tree member except the root is moved to the target domain
 * as well. Those nested moves fire this listener again, and the GovernanceMoveDomainInfo entry
 * placed in the call context under CONTEXT_KEY marks them, so a nested call only checks membership
 * and does not cascade again.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.domain.l10n.DomainL10n;
import com.hp.systinet.repository.events.EventListenerAbstract;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.events.SdmModelType;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.exceptions.RepositoryException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listener on MOVE_TO_DOMAIN event
 */
@EventListenerDescriptor(types = {EventType.MOVE_TO_DOMAIN}, placement = EventPlacement.PRE,
        sdmModels = {SdmModelType.PUBLIC, SdmModelType.SYSTEM})
public class ArtifactMoveDomainListener extends EventListenerAbstract {
    @Autowired
    private GovernancePrivateApi governanceApi;

    @Autowired
    private RepositoryService repositoryService;

    /**
     * {@inheritDoc}
     */
    public RepositoryEvent onEvent(RepositoryEvent event) throws RepositoryException {
        ArtifactBase artifact = event.getStoredArtifact();
        Uuid artifactUuid = artifact.get_uuid();
        String targetDomain = event.getDomainId();
        // This entry is present only while the cascade loop below runs, so finding it means the
        // event comes from one of this listener's own moveToDomain calls.
        GovernanceMoveDomainInfo governanceMoveDomainInfo = (GovernanceMoveDomainInfo) event.getRepositoryCallContextData().get(GovernanceMoveDomainInfo.CONTEXT_KEY);
        if (governanceMoveDomainInfo != null) {
            // A nested move of an artifact outside the collected set fails with
            // IllegalStateException rather than a veto.
            if (!governanceMoveDomainInfo.uuids2Move.contains(artifactUuid)) {
                throw new IllegalStateException();
            }
        } else {
            // An artifact with no governance record, or one that is not governed, is moved alone
            // with no extra work.
            GovernanceRecord gr = governanceApi.getGovernanceRecord(artifactUuid);
            if (gr != null && gr.isGoverned()) {
                Uuid rootArtifactUuid = gr.getRootArtifactUuid();
                ArtifactBase rootArtifact = repositoryService.getArtifact(rootArtifactUuid, ArtifactPartSelector.NO_RELATIONS);
                // Example: root R is in domain A and child C is moved to B, so the move is vetoed;
                // moving C to A passes. Moving R itself skips the check, so the root's move always
                // cascades.
                if (!gr.isRoot() && !targetDomain.equals(rootArtifact.get_domainId())) {
                    throw new EventVetoException(new DomainL10n("CANT_MOVE_DOMAIN_GOVERNED_ARTIFACT", new Object[]{artifactUuid}));
                }
                // Both the root move and a permitted child move cascade to the whole tree found
                // from the root.
                Set<GovernanceRecord> governanceTree = governanceApi.getGovernanceRecordsForTreeByRoot(rootArtifactUuid);
                Set<Uuid> uuids2Move = new HashSet<Uuid>();
                for (GovernanceRecord gr2Move : governanceTree) {
                    Uuid uuid2Move = gr2Move.getArtifactUuid();
                    // The root is left out because it is either the artifact being moved by the
                    // triggering call or already sits in the target domain. The moved artifact
                    // itself stays in the set, so its nested event passes the membership check.
                    if (!rootArtifactUuid.equals(uuid2Move)) {
                        uuids2Move.add(uuid2Move);
                    }
                }
                // The marker is set before the first nested move, so every recursive event sees
                // it.
                repositoryService.getRepositoryCallContext().put(GovernanceMoveDomainInfo.CONTEXT_KEY, new GovernanceMoveDomainInfo(rootArtifactUuid, uuids2Move));
                try {
                    for (Uuid uuid : uuids2Move) {
                        repositoryService.moveToDomain(uuid, targetDomain);
                    }
                } finally {
                    // The marker is removed in finally even if a nested move throws, so later
                    // moves in the same call context are not treated as nested ones.
                    repositoryService.getRepositoryCallContext().remove(GovernanceMoveDomainInfo.CONTEXT_KEY);
                }
            }
        }
        return event;
    }

    // Call-context payload for the cascade; only uuids2Move is read in this class.
    class GovernanceMoveDomainInfo {
        public static final String CONTEXT_KEY = "com.hp.systinet.platform.lifecycle.events.ArtifactMoveDomainListener";

        public Uuid rootArtifactUuid;
        public Set<Uuid> uuids2Move;

        public GovernanceMoveDomainInfo(Uuid rootArtifactUuid, Set<Uuid> uuids2Move) {
            this.rootArtifactUuid = rootArtifactUuid;
            this.uuids2Move = uuids2Move;
        }
    }
}
