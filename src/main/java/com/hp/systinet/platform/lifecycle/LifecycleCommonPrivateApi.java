package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lifecycle operations for internal use on top of the public common API. The implementation runs
 * each call within a read-write transaction.
 */
public interface LifecycleCommonPrivateApi extends LifecycleCommonApi{


    /**
     * Builds a pair of artifact and record and appends it to historyList, which must be
     * modifiable.
     */
    public void addPairToList(List<Pair<ArtifactBase, ApprovalHistoryRecord>> historyList, ArtifactBase artifact, ApprovalHistoryRecord approvalHistoryRecord);

    /**
     * Finds in the list of revisions a revision_valid_to for the revisionized instance
     * @param artifact revisionized artifact instance
     * @param artifactHistory revision instance history
     * @return revision_valid_to value, current time if the revision is the last one in the history
     */
    public long getRevisionValidTo(ArtifactBase artifact, List<ArtifactBase> artifactHistory);

    /**
     * Returns selector containing all outgoing relations from descriptor of give artifact type
     */
    public ArtifactPartSelector getOutgoingRelationsSelector(ArtifactType type);

    /**
     * Notifies the listeners of eventType once for each record, in list order.
     */
    public void fireEvents(List<GovernanceRecord> governanceRecords, LifecycleEventType eventType);

    /**
     * True if artifactType is a descendant of any type in the set, as decided by the inheritance
     * resolver.
     */
    public boolean isInstanceInSet(Set<ArtifactType> artifactTypes, ArtifactType artifactType);
    /**
     * Same check against a single process artifact type.
     */
    public boolean isInstanceInSet(ArtifactType processArtifactType, ArtifactType artifactType);

    /**
     * Reads the artifact under the admin security context, restoring the caller's context
     * afterwards even on failure.
     */
    public ArtifactBase getArtifactAsAdmin(Uuid artifactUuid, ArtifactPartSelector selector);

    /**
     * Check if user can write on the instance or is governance process administrator of its domain
     */
    public boolean hasPermittedGovernanceOperationOnInstance(Uuid artifactUuid);


    /**
     * Retrieve artifact relations
     *
     * @param fromArtifactUuid artifact which holds the requested relations
     * @param forbiddenArtifacts do not include these artifacts in the result
     * @param outgoing if true return outgoing relations, otherwise return incoming relations
     * @return the list of relations
     */
    public List<Relation> getRelations(Uuid fromArtifactUuid,
            Set<Uuid> forbiddenArtifacts, boolean outgoing);

    /**
     * Retrieve (single or multiple) relation of artifact based on property
     *
     * @param artifact artifact itself
     * @return the list of relations which correspond with given artifact property
     */
    public List<Relation> getRelation(ArtifactBase artifact, PropertyDescriptor pd);

    /**
     * Retrieve all categories of artifact.
     *
     * @param artifact artifact itself
     * @param allowFetchProperties force load of categories into artifact
     * @return set of all categories which correspond artifact
     */
    public Set<Category> getAllCategoriesValues(ArtifactBase artifact, boolean allowFetchProperties);

    /**
     * Retrieve all taxonomy parents of taxonomy. The definition of
     * the parents is defined in UDDI taxonomy.
     *
     * @param taxonomy taxonomy itself
     * @return list of parents of taxonomy
     */
    public List<Category> getAllTaxonomyParents(Category taxonomy);

    /**
     * Return values of all properties for artifact based on map of property to isMulti.
     *
     * @param artifact artifact to read properties from
     * @param properties map of properties to isMulti
     * @param allowFetchProperties allow or not fetch properties if is not initialized
     * @param <T> type of the result
     * @return set of values of all properties
     */
    public <T> Set<T> getPropertiesValues(ArtifactBase artifact, Map<String, Boolean> properties,
            boolean allowFetchProperties);

    /**
     * Check if taxonomy has predefined values enabled.
     *
     * @param taxonomyUri taxonomy URI, i.e tModelKey
     * @return true if any taxonomy value is predefined, or false if not
     */
    public boolean hasTaxonomyPredefinedValues(String taxonomyUri);

    /**
     * Return non-system artifact properties with type of category.
     *
     * @param artifactType artifact type
     * @return map of property name to isMulti of all category properties
     */
    public Map<String, Boolean> getAllCategoryProperties(ArtifactType artifactType);

    /**
     * Delegates to the lifecycle DAO to tell whether the artifact is under governance.
     */
    public boolean isArtifactGoverned(Uuid artifactUuid);

    /**
     * Return artifacts of the given uuids sorted by name.
     *
     * @param uuids set of uuids
     * @return list of artifacts sorted by name
     */
    public List<ArtifactBase> getSortedArtifactsByName(Set<Uuid> uuids);
}
