/*
 * Pre-phase listener for UPDATE and SET_PROPERTY events that detects governed children cut off by
 * an update. For a governed updated artifact it compares, for each relation property the update
 * initializes, the stored relations with the new ones, and collects the removed targets whose
 * governance parent is that artifact. Each collected target is then rejoined through
 * governanceTreeApi with the event's uuids, and ungoverned with its subtree when rejoining leaves
 * uuids out. getTargetArtifactUuidsForRemovedRelations holds the comparison;
 * getTargetArtifactUuidsForRelationList runs it for several stored artifacts against one new list.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@EventListenerDescriptor(types = {EventType.UPDATE, EventType.SET_PROPERTY}, placement=EventPlacement.PRE)
public class RemoveRelationEventListener extends UnifiedGetArtifactEventListenerAbstract {

    @Autowired
    private GovernanceApi governanceApi;

    @Autowired
    private RepositoryService repository;

    @Autowired
    private GovernanceTreeApi governanceTreeApi;

    @Autowired
    private ManageGovernanceApi manageGovernanceApi;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    public RepositoryEvent onEvent(RepositoryEvent event) throws EventVetoException {

        // we are doing update which ends with error, no need to handle anything
        if (event.getException() instanceof EventVetoException) {
            // The event is returned unchanged and no governance change is made.
            return event;
        }

        ArtifactBase updatedArtifact = event.getArtifact();
        List<Uuid> artifactsToUngovern = new LinkedList<Uuid>();
        if (updatedArtifact != null) { // if null either creating artifact or unspecified artifacts
                                        // in bulk operations are being modified
            if (lifecycleCommonPrivateApi.isArtifactGoverned(updatedArtifact.get_uuid())) {
                // get artifact from the repository and check if some relations have been removed
                ArtifactBase artifactBeforeUpdate = repository.getArtifact(updatedArtifact.get_uuid(), ArtifactPartSelector.RELATIONS);
                // Only relation properties the update initializes are compared; an uninitialized
                // property is not part of the update, so its relations count as kept.
                for (PropertyDescriptor descriptor : updatedArtifact.getArtifactDescriptor().enumerateRelations()) {
                    if (updatedArtifact.isPropertyInitialized(descriptor.getPropertyName())) {
                        // Results from several properties are appended in turn, so the list can
                        // hold the same uuid more than once.
                        artifactsToUngovern.addAll(getTargetArtifactUuidsForRemovedRelations(
                                lifecycleCommonPrivateApi.getRelation(artifactBeforeUpdate, descriptor),
                                lifecycleCommonPrivateApi.getRelation(updatedArtifact, descriptor)));
                    }
                }
            }
        }
        // For an update with an artifact this is the event's uuid or that artifact's uuid, passed
        // to rejoinSubtree as the set of affected artifacts.
        Set<Uuid> affectedArtifacts = getUuids(event);
        // When the artifact is null or not governed the list is empty and nothing is rejoined or
        // ungoverned.
        for (Uuid artifactUuid : artifactsToUngovern) {
            Set<Uuid> nonRejoinedUuids = governanceTreeApi.rejoinSubtree(artifactUuid, affectedArtifacts);
            if (nonRejoinedUuids.size() > 0) {
                manageGovernanceApi.ungovernArtifactWithSubtree(artifactUuid);
            }
        }
        return event;
    }

    // Loads each artifact's stored relations and compares them with the same after-update list;
    // the results merge into one set, so a target found for several artifacts appears once.
    public Set<Uuid> getTargetArtifactUuidsForRelationList(List<Uuid> artifactUuids, List<Relation> relationListAfterUpdate) {
        Set<Uuid> artifactUuidsToRemove = new HashSet<Uuid>();
        for (Uuid uuid : artifactUuids) {
            ArtifactBase artifactBeforeUpdate = repository.getArtifact(uuid, ArtifactPartSelector.RELATIONS);
            artifactUuidsToRemove.addAll(getTargetArtifactUuidsForRemovedRelations(artifactBeforeUpdate.getRelations(), relationListAfterUpdate));
        }
        return artifactUuidsToRemove;
    }

    // A before relation is kept if any after relation matches it: both with deleted targets match
    // whatever the target, and both live match on equal target id and, for exact relations, equal
    // target revision. Example: an exact relation to X at revision 2 replaced by one to X at
    // revision 3 counts as removed. Incoming relations are never treated as removed.
    public Set<Uuid> getTargetArtifactUuidsForRemovedRelations(List<Relation> relationListBeforeUpdate,
                                                                List<Relation> relationListAfterUpdate) {
        List<Relation> removedRelations = new ArrayList<Relation>();
        for (Relation relationBefore : relationListBeforeUpdate) {
            if (relationBefore.isOutgoing()) {
                boolean existsAfterUpdate = false;
                for (Relation relationAfter : relationListAfterUpdate) {
                    // A live-target relation never matches a deleted-target one, and the reverse
                    // holds too.
                    if (relationBefore.isTargetDeleted() == relationAfter.isTargetDeleted()) {
                        if (relationBefore.isTargetDeleted()) {
                            // deleted target is indistinguishable
                            existsAfterUpdate = true;
                        } else {
                            if (relationBefore.getTargetId().equals(relationAfter.getTargetId())) {
                                // The OR keeps a match once found, so later non-matching after
                                // relations cannot reset it.
                                existsAfterUpdate |= relationBefore.isExact() ?
                                        relationBefore.getTargetRevision().equals(relationAfter.getTargetRevision()) : true;
                            }
                        }
                    }
                }
                if (!existsAfterUpdate) {
                    removedRelations.add(relationBefore);
                }
            }
        }
        Set<Uuid> artifactUuidsToRemove = new HashSet<Uuid>();
        for (Relation relation : removedRelations) {
            if (relation.isOutgoing()) {
                if (lifecycleCommonPrivateApi.isArtifactGoverned(relation.getTargetId())) {
                    // find out if the removed target artifact is direct child of this artifact
                    GovernanceRecord record = governanceApi.getGovernanceRecord(relation.getTargetId());
                    // Only targets whose governance parent is the relation's source are returned
                    // for ungoverning.
                    if (relation.getSourceId().equals(record.getParentArtifactUuid())) {
                        artifactUuidsToRemove.add(relation.getTargetId());
                    }
                }
            }
        }
        return artifactUuidsToRemove;
    }
}
