/*
 * Handles legacy before-update events for a governed artifact. It compares the artifact's stored
 * outgoing relations with the relation targets the update carries, and picks out each dropped
 * target whose governance parent is this artifact. Each such target's subtree is then offered to
 * governanceTreeApi for rejoining, and the target is ungoverned with its subtree when rejoining
 * reports uuids left out. getRelatedArtifactUuids turns the update's path-based relations into
 * uuids so the two sides can be compared.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.repository.IdentifierResolver;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ValuesFactory;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class RemoveRelationEventLegacy extends AllCollectionsEventHandler {

    @Autowired
    private RepositoryService repository;

    @Autowired
    private IdentifierResolver identifierResolver;

    @Autowired
    private GovernanceTreeApi governanceTreeApi;

    @Autowired
    private GovernanceApi governanceApi;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private ManageGovernanceApi manageGovernanceApi;

    @Autowired
    private ValuesFactory valuesFactory;

    /**
     * Only BEFORE_UPDATE_DOCUMENT and BEFORE_UPDATE_META events are handled; any other type
     * returns without effect.
     */
    public void onEvent(Event event) throws RepositoryException {
        Event.Type type = event.getEventType();
        if (Event.Type.BEFORE_UPDATE_DOCUMENT.equals(type) || Event.Type.BEFORE_UPDATE_META.equals(type)) {
            // Without meta or a meta uuid there is no artifact to check, so the event is ignored.
            if (event.getMeta() == null || event.getMeta().getUuid() == null) {
                return;
            }
            Uuid affectedArtifactUuid = valuesFactory.toUuid(event.getMeta().getUuid());
            // Relations of ungoverned artifacts are not inspected at all.
            if (lifecycleCommonPrivateApi.isArtifactGoverned(affectedArtifactUuid)) {
                // The relations read here stand for the state before the update, which the event
                // carries in its meta.
                ArtifactBase affectedArtifact = repository.getArtifact(affectedArtifactUuid, ArtifactPartSelector.RELATIONS);
                // The stored relations are scanned whenever the update carries relations: one with
                // as many relations as before may still replace one of them.
                if (event.getMeta().getRelations() != null) {
                    List<Uuid> relatedArtifactUuidsAfterUpdate =
                            getRelatedArtifactUuids(event.getMeta().getRelations());
                    Set<Uuid> removedRelatedArtifactUuids = new HashSet<Uuid>();
                    for (Relation relation : affectedArtifact.getRelations()) {
                        // A stored relation counts as dropped only when it is outgoing, its target
                        // is not deleted, its target uuid is absent from the update, and the
                        // target is itself governed.
                        if (relation.isOutgoing() && !relation.isTargetDeleted() &&
                                !relatedArtifactUuidsAfterUpdate.contains(relation.getTargetId()) &&
                                lifecycleCommonPrivateApi.isArtifactGoverned(relation.getTargetId())) {
                            GovernanceRecord record = governanceApi.getGovernanceRecord(relation.getTargetId());
                            // A governed target whose parent is some other artifact keeps its
                            // place; only direct children of this artifact are detached.
                            if (relation.getSourceId().equals(record.getParentArtifactUuid())) {
                                removedRelatedArtifactUuids.add(relation.getTargetId());
                            }
                        }
                    }
                    // Holds just the updated artifact's uuid, passed to every rejoinSubtree call
                    // below.
                    Set<Uuid> affectedUuids = new HashSet<Uuid>();
                    affectedUuids.add(affectedArtifactUuid);
                    for (Uuid removedUuid : removedRelatedArtifactUuids) {
                        Set<Uuid> nonRejoinedUuids = governanceTreeApi.rejoinSubtree(removedUuid, affectedUuids);
                        // A non-empty result means some uuids could not be rejoined, so the whole
                        // subtree under the removed child is ungoverned; an empty result leaves
                        // the rejoined tree as is.
                        if (nonRejoinedUuids.size() > 0) {
                            manageGovernanceApi.ungovernArtifactWithSubtree(removedUuid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves all target paths in one identifierResolver call and returns the map's values, so
     * duplicate paths give one uuid and order follows the map. Example: targets /a, /b, /a build a
     * three-path list but yield at most two uuids. relations must not be null; onEvent checks this
     * first.
     */
    public List<Uuid> getRelatedArtifactUuids(com.systinet.platform.Relation[] relations) {
        List<Uuid> result = new ArrayList<Uuid>();
        List<String> relatedPaths = new ArrayList<String>(relations.length);
        for (com.systinet.platform.Relation relation : relations) {
            relatedPaths.add(relation.getTarget());
        }
        Map<String, Uuid> pathToUuid = identifierResolver.getArtifactsUuidsByPathMap(relatedPaths);
        for (Map.Entry<String, Uuid> entry : pathToUuid.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }

}
