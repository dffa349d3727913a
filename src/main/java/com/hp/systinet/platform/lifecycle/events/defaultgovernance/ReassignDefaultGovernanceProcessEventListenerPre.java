/*
 * Before an update or property set is stored, this decides whether the change can move the
 * artifact to a different default governance process. If so, it puts Boolean.TRUE under the
 * lifecycleNewDefaultGovernanceProcess key in the event context for the POST-phase listener. It
 * acts only for artifacts allowed default governance whose record is missing, ungoverned under
 * default governance, or a governed root under default governance with no transition and no
 * approved state. Changes are found by comparing category-property values of the stored and
 * updated artifact, then their category bags. Category property maps are cached per artifact type
 * in a concurrent map that all events share.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.events.LifecycleEventListenerAbstract;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.RepositoryException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.sdm.propertytypes.CategoryBag;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@EventListenerDescriptor(
        types = {EventType.UPDATE, EventType.SET_PROPERTY},
        placement = EventPlacement.PRE)
public class ReassignDefaultGovernanceProcessEventListenerPre extends LifecycleEventListenerAbstract {

    // The POST listener reads and removes the same key string.
    public static final String LIFECYCLE_NEW_DEFAULT_GOVERNANCE_PROCESS = "lifecycleNewDefaultGovernanceProcess";

    @Autowired
    private GovernanceApi governanceApi;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private RepositoryService repository;

    @Autowired
    private ManageGovernancePrivateApi manageGovernancePrivateApi;

    // Lazily filled cache keyed by an ArtifactType built from the SDM name with a null second
    // argument; nothing in this class evicts entries.
    private Map<ArtifactType, Map<String, Boolean>> categoryPropertiesForArtifactType =
            new ConcurrentHashMap<ArtifactType, Map<String, Boolean>>();

    public RepositoryEvent onEvent(RepositoryEvent repositoryEvent) throws RepositoryException {
        ArtifactBase artifactAfterUpdate = repositoryEvent.getArtifact();
        // Both versions are needed for the comparison; if either is missing, no flag is set.
        ArtifactBase artifactBeforeUpdate = repositoryEvent.getStoredArtifact();

        if (artifactAfterUpdate != null && artifactBeforeUpdate != null &&
                manageGovernancePrivateApi.isAllowedDefaultGovernance(artifactBeforeUpdate.get_uuid())) {
            // In the condition below, && binds tighter than ||, so the middle clause reads as not
            // governed and under default governance.
            GovernanceRecord record = governanceApi.getGovernanceRecord(artifactAfterUpdate.get_uuid());

            // governance process can only be reassigned if artifact was not yet governed
            // or if artifact is governed and there are no changes in it (root artifacts without changes)
            if (record == null ||
                    !record.isGoverned() && record.getDefaultGovernance() ||
                    (record.isGoverned() && !record.getInTransition() && record.isRoot() &&
                            record.getDefaultGovernance() && record.getLastApprovedState() == null)) {

                // Only properties that the updated artifact carries are compared, so a property
                // absent from this update is not taken as cleared.
                Map<String, Boolean> propertiesToCompare = getAllInitializedCategoryProperties(artifactAfterUpdate);

                if (wasAnyCategoryPropertyChanged(artifactBeforeUpdate, artifactAfterUpdate, propertiesToCompare)) {
                    repositoryEvent.getEventContext().put(LIFECYCLE_NEW_DEFAULT_GOVERNANCE_PROCESS, Boolean.TRUE);
                }
            }

        }

        return repositoryEvent; 
    }  

    private boolean wasAnyCategoryPropertyChanged(ArtifactBase artifactBeforeUpdate, ArtifactBase artifactAfterUpdate, Map<String, Boolean> properties) {
        // The value sets are compared both ways, so order and duplicates do not count. Example:
        // before {A,B}, after {B,A} gives no change; after {A} gives a change.
        Set<Category> valuesAfterUpdate = lifecycleCommonPrivateApi.getPropertiesValues(artifactAfterUpdate, properties, false);
        Set<Category> valuesBeforeUpdate = lifecycleCommonPrivateApi.getPropertiesValues(artifactBeforeUpdate, properties, true);

        // detection - special properties
        if (!valuesAfterUpdate.containsAll(valuesBeforeUpdate) || !valuesBeforeUpdate.containsAll(valuesAfterUpdate)) {
            return true;
        }

        // detection - category bag
        return wasCategoryBagChanged(artifactBeforeUpdate, artifactAfterUpdate);

    }

    // Builds a new map, so filtering never alters the cached map for the type.
    private Map<String, Boolean> getAllInitializedCategoryProperties(ArtifactBase artifact) {
        ArtifactType artifactType = new ArtifactType(artifact.get_artifactSdmName(), null);

        Map<String, Boolean> properties = new HashMap<String, Boolean>();
        for (Map.Entry<String, Boolean> property : getAllCategoryProperties(artifactType).entrySet()) {
            if (artifact.isPropertyInitialized(property.getKey())) {
                properties.put(property.getKey(), property.getValue());
            }
        }

        return properties;
    }

    private boolean wasCategoryBagChanged(ArtifactBase artifactBeforeUpdate, ArtifactBase artifactAfterUpdate) {

        // The bag is compared only when the updated artifact carries it; otherwise this returns
        // false.
        if (artifactAfterUpdate.isPropertyInitialized("categoryBag")) {
            if (!artifactBeforeUpdate.isPropertyInitialized("categoryBag")) {
                // The stored artifact may not have the bag loaded, so it is fetched first and an
                // unloaded bag is not mistaken for an empty one.
                repository.fetchArtifactProperties(artifactBeforeUpdate, new ArtifactPartSelector("categoryBag"));
            }

            CategoryBag catBagAfter = artifactAfterUpdate.getCategoryBag();
            CategoryBag catBagBefore = artifactBeforeUpdate.getCategoryBag();
            // A non-empty updated bag is compared with equals. An empty or null one counts as a
            // change only if the stored bag had categories or groups. Example: stored null,
            // updated empty gives false; stored one category, updated null gives true.
            if (catBagAfter != null && (catBagAfter.getCategories().size() != 0 || catBagAfter.getCategoryGroups().size() != 0)) {
                return !artifactAfterUpdate.getCategoryBag().equals(artifactBeforeUpdate.getCategoryBag());
            } else {
                return catBagBefore != null && (catBagBefore.getCategories().size() != 0 || catBagBefore.getCategoryGroups().size() != 0);
            }
        }

        return false;
    }    
    
    private Map<String, Boolean> getAllCategoryProperties(ArtifactType artifactType) {
        // Check-then-put is not atomic: two concurrent misses for one type may both call the
        // loader, and the later put replaces the earlier one.
        Map<String, Boolean> categoryProperties = categoryPropertiesForArtifactType.get(artifactType);
        if (categoryProperties == null) {
            categoryProperties = lifecycleCommonPrivateApi.getAllCategoryProperties(artifactType);
            categoryPropertiesForArtifactType.put(artifactType, categoryProperties);
        }
        
        return categoryProperties;
    }
    
}
