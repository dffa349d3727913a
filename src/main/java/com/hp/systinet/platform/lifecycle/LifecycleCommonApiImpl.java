/*
 * Provides shared helpers for the lifecycle services: reading artifacts, some under an admin
 * security context and in batches, checking whether the caller may change governance data on an
 * instance, firing lifecycle events for governance records, and collecting category values from an
 * artifact. getAllCategoriesValues merges two sources. One is the category bag, directly and
 * through its groups. The other is the category-typed properties listed by
 * getAllCategoryProperties as a name-to-isMultiple map, which getPropertiesValues then reads.
 * Taxonomy lookups go through a TaxonomyApi created on first use and cached in a field. The
 * class-level annotation makes public calls through the Spring proxy join or start a read-write
 * transaction.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.utils.ArtifactUuidConventor;
import com.hp.systinet.platform.lifecycle.utils.InheritanceResolver;
import com.hp.systinet.platform.util.LocalizedComparator;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.SdmUiLabelResolver;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.sdm.propertytypes.CategoryGroup;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.ListUtil;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.taxonomy.TaxonomyApi;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.systinet.uddi.client.category.v3.struct.CategoryList;

/**
 * This class contain some common methods for the lifecycle API implementations
 *
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class LifecycleCommonApiImpl implements LifecycleCommonApi,
        LifecycleCommonPrivateApi {

    private static final Log logger = LogFactory
            .getLog(LifecycleCommonApiImpl.class);

    /**
     * Largest number of uuids passed to a single repository.getArtifacts call in getArtifacts; for
     * example 1200 uuids are read in calls of 500, 500 and 200.
     */
    private static final int BATCH_SIZE = 500;

    @Autowired
    private LifecycleDao lifecycleDao;


    @Autowired
    private ArtifactRegistry artifactRegistry;

    @Autowired
    private LifecycleEventListenerManager lifecycleEventListenerManager;

    @Autowired
    private RepositoryService repository;

    @Autowired
    private InheritanceResolver inheritanceResolver;

    @Autowired
    private SdmUiLabelResolver sdmUiLabelResolver;

    /**
     * Pushed around repository reads in getArtifactAsAdmin and getArtifactsAsAdmin so they run
     * with admin rights, then popped to restore the caller's context.
     */
    @Autowired
    @Qualifier("security.adminContext")
    private SecurityContext ADMIN_SECURITY_CONTEXT;

    /**
     * Null until getTaxonomyApi first succeeds; after that the same instance is reused for all
     * taxonomy lookups.
     */
    private TaxonomyApi taxonomyApiInstance;

    /**
     * The answer comes straight from the DAO; it is only logged, at debug level.
     */
    public boolean isArtifactLocked(Uuid artifactUuid) {
        final boolean result = lifecycleDao.isArtifactLocked(artifactUuid);
        if (logger.isDebugEnabled()) {
            logger.debug("Is artifact uuid [" + artifactUuid + "] locked: " + result);
        }
        return result;
    }

    /**
     * Appends to the caller's list in place, so the list passed in must be mutable.
     */
    public void addPairToList(List<Pair<ArtifactBase, ApprovalHistoryRecord>> historyList, ArtifactBase artifact, ApprovalHistoryRecord approvalHistoryRecord)
    {
        Pair<ArtifactBase, ApprovalHistoryRecord> pair = new Pair();
         pair.setFirst(artifact);
         pair.setSecond(approvalHistoryRecord);
         historyList.add(pair);
    }

    /**
     * Scans the whole history for the entry whose revision equals the artifact's and takes the
     * entry after the last match as its successor. For history revisions [1, 2, 3], revision 2
     * gives index 2 and the timestamp of revision 3, while revision 3 gives index 3. If nothing
     * matches, index stays 0 and the first entry's timestamp is returned. An empty history returns
     * the current time.
     */
    public long getRevisionValidTo(ArtifactBase artifact, List<ArtifactBase> artifactHistory) {
        int index = 0;

        for(int i = 0; i < artifactHistory.size(); i++) {
            ArtifactBase afHistory = artifactHistory.get(i);
            if (afHistory.get_revision().equals(artifact.get_revision())) {
                index = i + 1;
            }
        }
        // index equals the size when the matched revision is the last entry, or when the history
        // is empty; the revision is then still valid, so the current time is used.
        if (index == artifactHistory.size()) {
            return new Date().getTime();
        } else {
            return artifactHistory.get(index).get_revisionTimestamp().getTime();
        }
    }

    /**
     * Collects the property names of the relation descriptors returned by
     * enumerateRelations(false) for the type's descriptor, so a later read loads those relation
     * properties.
     */
    public ArtifactPartSelector getOutgoingRelationsSelector(ArtifactType afType) {
        ArtifactDescriptor artifactDescriptor = artifactRegistry.getArtifactDescriptor(afType.getId());
        List<PropertyDescriptor> relationsDescriptor = artifactDescriptor.enumerateRelations(false);
        List<String> propertyNames = new LinkedList<String>();
        for(PropertyDescriptor propertyDescriptor : relationsDescriptor)
            propertyNames.add(propertyDescriptor.getPropertyName());

        return new ArtifactPartSelector(propertyNames);
    }

    /**
     * Loads every governance record stored for the root artifact and hands them to the list
     * overload.
     */
    public void fireEvents(Uuid rootArtifactUuid, LifecycleEventType eventType) {
        List<GovernanceRecord> governanceRecords  = lifecycleDao.getGovernanceRecords(rootArtifactUuid);
        fireEvents(governanceRecords, eventType);
    }


    /**
     * Invokes the registered listeners once per record, in list order, with the same event type.
     */
    public void fireEvents(List<GovernanceRecord> govRecords, LifecycleEventType eventType){
        for(GovernanceRecord gr: govRecords)
           lifecycleEventListenerManager.callEventListeners(eventType, gr);
    }

    /**
     * Uses the same rule as hasPermittedGovernanceOperationOnInstance. On refusal it builds a
     * localized message naming the uuid, logs it at debug level and throws
     * LifecycleIllegalAccessException.
     */
    public void checkPermittedGovernanceOperationOnInstanceAndThrowEx(Uuid artifactUuid) {
        if (!hasPermittedGovernanceOperationOnInstance(artifactUuid)){
            L10n l10n = new L10nLifecycle("cannot_write_governance_record").arg(artifactUuid);
            if(logger.isDebugEnabled()){
                logger.debug(l10n.getString());
            }
            throw new LifecycleIllegalAccessException(l10n);
        }
    }

    /**
     * The pop runs in finally, so the caller's security context is restored even when the
     * repository read throws.
     */
    public ArtifactBase getArtifactAsAdmin(Uuid artifactUuid, ArtifactPartSelector selector) {
        SecurityManagerImpl.instance().pushSecurityContext(ADMIN_SECURITY_CONTEXT);
        ArtifactBase artifact = null;
        try {
            artifact = repository.getArtifact(artifactUuid, selector);
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
        return artifact;
    }

    /**
     * Results are keyed by uuid through ArtifactUuidConventor. Null entries returned by the
     * repository are removed in getArtifacts, so such uuids get no key in the map. The pop in
     * finally restores the caller's context on failure.
     */
    public Map<Uuid, ArtifactBase> getArtifactsAsAdmin(Collection<Uuid> uuids, ArtifactPartSelector partSelector) {
        SecurityManagerImpl.instance().pushSecurityContext(ADMIN_SECURITY_CONTEXT);
        Map<Uuid, ArtifactBase> artifacts = new HashMap<Uuid, ArtifactBase>();
        try {
            List<ArtifactBase> artifactsList = getArtifacts(uuids, partSelector);
            artifacts.putAll(ListUtil.listToMap(artifactsList, new ArtifactUuidConventor()));
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
        return artifacts;
    }

    /**
     * True when the inheritance resolver reports artifactType as a descendant of any type in the
     * set.
     */
    public boolean isInstanceInSet(Set<ArtifactType> artifactTypes, ArtifactType artifactType){
        return inheritanceResolver.isDescendantOfAny(artifactType, artifactTypes);
    }

    /**
     * Wraps the single process type in a one-element set so both overloads share the same resolver
     * call.
     */
    public boolean isInstanceInSet(ArtifactType processArtifactType, ArtifactType artifactType){
        Set<ArtifactType> artifactTypes = new HashSet<ArtifactType>();
        artifactTypes.add(processArtifactType);
        return inheritanceResolver.isDescendantOfAny(artifactType, artifactTypes);
    }

    /**
     * The || short-circuits, so the domain lookup runs only when the caller lacks WRITE access.
     * The artifact is read as admin so its domain id can be found even when the caller cannot read
     * it. The role is then checked in that domain.
     */
    public boolean hasPermittedGovernanceOperationOnInstance(Uuid artifactUuid) {
        return
                repository.testAccess(artifactUuid, Action.WRITE) || // user can write on instance
                repository.isInRole( getArtifactAsAdmin(artifactUuid,   //or user is admin of process
                        ArtifactPartSelector.NO_RELATIONS).get_domainId(), "GovernanceProcessAdministrator");
    }


    /**
     * Plain DAO delegation; the same holds for getArtifactType and isArtifactGoverned below.
     */
    public Map<Uuid, ArtifactBase> getArtifactBase(Collection<Uuid> uuids) {
        return lifecycleDao.getArtifactBase(uuids);
    }

    public ArtifactType getArtifactType(Uuid artifactUuid) {
        return lifecycleDao.getArtifactType(artifactUuid);
    }

    public boolean isArtifactGoverned(Uuid artifactUuid) {
        return lifecycleDao.isArtifactGoverned(artifactUuid);
    }

    /**
     * Both arguments must be non-null. If the repository returns no artifact, the result is an
     * empty list. Otherwise only relations in the requested direction are kept, and a relation is
     * dropped when its far end, the target for outgoing and the source for incoming, is null or in
     * forbiddenArtifacts.
     */
    public List<Relation> getRelations(Uuid artifactUuid, Set<Uuid> forbiddenArtifacts, boolean outgoing) {
        Validate.notNull(artifactUuid, "Artifact uuid must not be null.");
        Validate.notNull(forbiddenArtifacts, "Set of forbidden artifacts must not be null.");

        List<Relation> relations = new ArrayList<Relation>();
        ArtifactBase artifact = repository.getArtifact(artifactUuid, ArtifactPartSelector.RELATIONS);
        if (artifact == null) {
            return relations;
        }
        for (Relation relation : artifact.getRelations()) {
            if (outgoing) {
                if (relation.isOutgoing() && relation.getTargetId() != null &&
                        !forbiddenArtifacts.contains(relation.getTargetId())) {
                    relations.add(relation);
                }
            } else if (relation.isIncoming() && relation.getSourceId() != null &&
                    !forbiddenArtifacts.contains(relation.getSourceId())) {
                relations.add(relation);
            }
        }
        return relations;
    }

    /**
     * Reads only relationship properties already loaded on the artifact and never fetches. An
     * uninitialized property, a non-relationship descriptor or a null single relation gives an
     * empty list, and a multiple property contributes all its relations.
     */
    public List<Relation> getRelation(ArtifactBase artifact, PropertyDescriptor descriptor) {
        List<Relation> relations = new ArrayList<Relation>();
        if (descriptor.isRelationship() && artifact.isPropertyInitialized(descriptor.getPropertyName())) {
            if (descriptor.getPropertyCardinality().isMultiple()) {
                relations.addAll(artifact.getMultiRelationProperty(descriptor.getPropertyName()));
            } else {
                Relation relation = artifact.getRelationProperty(descriptor.getPropertyName());
                if (relation != null) {
                    relations.add(relation);
                }
            }
        }
        return relations;
    }

    /**
     * Merges the category bag values with the category-property values; the set drops a Category
     * found in both.
     */
    public Set<Category> getAllCategoriesValues(ArtifactBase artifact, boolean allowFetchProperties) {
        Validate.notNull(artifact);
        Set<Category> categories = new HashSet<Category>();
        categories.addAll(getCategoryBagValues(artifact, allowFetchProperties));
        categories.addAll(getCategoryRelatedPropertiesValues(artifact, allowFetchProperties));
        return categories;
    }

    /**
     * Loads categoryBag only when fetching is allowed and it is not yet initialized. Categories
     * are taken both from the bag itself and from each of its groups, and a null bag yields an
     * empty set.
     */
    private Set<Category> getCategoryBagValues(ArtifactBase artifact, boolean allowFetchProperties) {
        Validate.notNull(artifact);
        Set<Category> categories = new HashSet<Category>();
        if (allowFetchProperties && !artifact.isPropertyInitialized("categoryBag")) {
            repository.fetchArtifactProperties(artifact, new ArtifactPartSelector("categoryBag"));
        }
        if (artifact.getCategoryBag() != null) {
            categories.addAll(artifact.getCategoryBag().getCategories());
            for (CategoryGroup group : artifact.getCategoryBag().getCategoryGroups()) {
                categories.addAll(group.getCategories());
            }
        }
        return categories;
    }

    /**
     * The descriptor is looked up through an ArtifactType built from the artifact's SDM name, so
     * category properties come from the artifact's own type.
     */
    private Set<Category> getCategoryRelatedPropertiesValues(ArtifactBase artifact, boolean allowFetchProperties) {
        Validate.notNull(artifact);
        Set<Category> categories = new HashSet<Category>();
        ArtifactType artifactType = new ArtifactType(artifact.get_artifactSdmName(), null);
        Map<String, Boolean> properties = getAllCategoryProperties(artifactType);
        Set<Category> propertiesValues = getPropertiesValues(artifact, properties,
                allowFetchProperties);
        categories.addAll(propertiesValues);
        return categories;
    }

    /**
     * Each given type maps to a possibly empty set of pairs of taxonomy URI and UI label of the
     * category property. A property is included only when its taxonomy has root categories, which
     * costs one taxonomy lookup per category property.
     */
    public Map<ArtifactType, Set<Pair<String, String>>> getAllSupportedTaxonomies(Set<ArtifactType> artifactTypes) {
        Validate.notNull(artifactTypes, "Artifact type set must not be null.");
        Map<ArtifactType, Set<Pair<String, String>>> results = new HashMap<ArtifactType, Set<Pair<String, String>>>();
        for (ArtifactType type : artifactTypes) {
            Set<Pair<String, String>> taxonomies = new HashSet<Pair<String, String>>();
            ArtifactDescriptor artifactDescriptor = artifactRegistry.getArtifactDescriptor(type.getId());
            for (Map.Entry<String, Boolean> property : getAllCategoryProperties(type).entrySet()) {
                PropertyDescriptor descriptor = artifactDescriptor.getPropertyDescriptor(property.getKey());
                if (hasTaxonomyPredefinedValues(descriptor.getTaxonomyUri())) {
                    taxonomies.add(new Pair<String, String>(descriptor.getTaxonomyUri(),
                            sdmUiLabelResolver.getPropertyLabel(descriptor.getPropertyName()).toString()));
                }
            }
            results.put(type, taxonomies);
        }
        return results;
    }

    /**
     * True only when the taxonomy returns a non-empty root category list. A RepositoryException is
     * logged as a warning and answered with false, while failure to create the TaxonomyApi still
     * throws LifecycleException from getTaxonomyApi.
     */
    public boolean hasTaxonomyPredefinedValues(String taxonomyUri) {
        try {
            CategoryList list = getTaxonomyApi().getRootCategory(taxonomyUri);
            return (list != null && list.getCategoryArrayList() != null &&
                    !list.getCategoryArrayList().isEmpty());
        } catch (RepositoryException re) {
            logger.warn("Can't get taxonomy info for uri [" + taxonomyUri + "].");
            return false;
        }
    }

    /**
     * Values are true for multiple cardinality and false for single. System properties are left
     * out, and a type with no registered descriptor gives an empty map.
     */
    public Map<String, Boolean> getAllCategoryProperties(ArtifactType artifactType) {
        Validate.notNull(artifactType, "Artifact type must not be null.");
        Map<String, Boolean> properties = new HashMap<String, Boolean>();
        ArtifactDescriptor artifactDescriptor = artifactRegistry.getArtifactDescriptor(artifactType.getId());
        if (artifactDescriptor != null) {
            for (PropertyDescriptor descriptor : artifactDescriptor.enumerateCategories()) {
                if (!descriptor.isSystemProperty()) {
                    properties.put(descriptor.getPropertyName(), descriptor.getPropertyCardinality().isMultiple());
                }
            }
        }
        return properties;
    }

    /**
     * Creates the API with the admin session on first call and caches it. A RepositoryException
     * during creation is wrapped in LifecycleException and nothing is cached, so the next call
     * tries again.
     */
    private TaxonomyApi getTaxonomyApi() {
        TaxonomyApi api = taxonomyApiInstance;
        if (api == null) {
            try {
                api = TaxonomyApi.getInstance(com.systinet.platform.security.SecurityManager.getAdminSession());
            } catch (RepositoryException re) {
                throw new LifecycleException(new L10nLifecycle("cannot_get_taxonomy_api"), re);
            }
            this.taxonomyApiInstance = api;
        }
        return api;
    }

    /**
     * Each keyed reference in the root path becomes a new Category, with the tModelKey as taxonomy
     * URI, the key name as name and the key value as value. A RepositoryException is logged at
     * debug level, and the list built up to that point is returned.
     */
    public List<Category> getAllTaxonomyParents(Category taxonomy) {
        List<Category> parents = new ArrayList<Category>();
        try {
            CategoryList parentList = getTaxonomyApi().getRootPath(taxonomy.getTaxonomyURI(),
                    taxonomy.getVal());
            // Walks the path from last to first, so the returned list is in the reverse of the
            // order getRootPath gives.
            for (int i = parentList.getCategoryArrayList().size() - 1; i >= 0; i--) { //revert order
                Category parent = new Category();
                parent.setTaxonomyURI(parentList.getCategoryArrayList().get(i).getKeyedReference().getTModelKey());
                parent.setName(parentList.getCategoryArrayList().get(i).getKeyedReference().getKeyName());
                parent.setVal(parentList.getCategoryArrayList().get(i).getKeyedReference().getKeyValue());
                parents.add(parent);
            }
        } catch (RepositoryException re) {
            logger.debug("Could not get parents for taxonomy: " + taxonomy, re);
        }
        return parents;
    }

    /**
     * Works in two phases. If fetching is allowed, all missing properties are loaded with one
     * fetchArtifactProperties call. Then each property is read: a single value is added when
     * non-null, and a multiple property adds all its elements. Properties still not initialized
     * are logged as warnings and skipped. Values are cast unchecked to T, and equal values
     * collapse in the set.
     */
    public <T> Set<T> getPropertiesValues(ArtifactBase artifact, Map<String, Boolean> properties,
                                          boolean allowFetchProperties) {
        if (allowFetchProperties) {
            Set<String> propertiesToFetch = new HashSet<String>();
            for (Map.Entry<String, Boolean> property : properties.entrySet()) {
                if (!artifact.isPropertyInitialized(property.getKey())) {
                    propertiesToFetch.add(property.getKey());
                }
            }
            if (!propertiesToFetch.isEmpty()) {
                repository.fetchArtifactProperties(artifact,
                        new ArtifactPartSelector(propertiesToFetch.toArray(new String[propertiesToFetch.size()])));
            }
        }
        Set<T> results = new HashSet<T>();
        for (Map.Entry<String, Boolean> property : properties.entrySet()) {
            if (artifact.isPropertyInitialized(property.getKey())) {
                if (!property.getValue()) {
                    T propertyValue = (T) artifact.getProperty(property.getKey());
                    if (propertyValue != null) {
                        results.add(propertyValue);
                    }
                } else {
                    List<T> propertyValue = artifact.getMultiProperty(property.getKey());
                    results.addAll(propertyValue);
                }
            } else {
                logger.warn("Property " + property.getKey() + " on artifact [" + artifact.get_uuid() +
                        "] is not initialized.");
            }
        }
        return results;
    }

    /**
     * Reads the artifacts with NO_PROPERTIES in batches, then sorts them ascending by their "name"
     * string property with the locale collator.
     */
    public List<ArtifactBase> getSortedArtifactsByName(Set<Uuid> uuids) {
        Validate.notNull(uuids);
        List<ArtifactBase> artifacts = getArtifacts(uuids, ArtifactPartSelector.NO_PROPERTIES);
        Collections.sort(artifacts, new ArtifactStringPropertyComparator("name", true));
        return artifacts;
    }

    /**
     * listUuids is copied from the collection so it can be cut into subList batches of BATCH_SIZE.
     * The do-while is entered only for a non-empty collection, and each pass moves offset to the
     * end of the batch just read.
     */
    private List<ArtifactBase> getArtifacts(Collection<Uuid> uuids, ArtifactPartSelector selector) {
        Validate.notNull(uuids);
        List<ArtifactBase> results = new ArrayList<ArtifactBase>();
        List<Uuid> listUuids = new ArrayList<Uuid>(uuids);
        if (!uuids.isEmpty()) {
            int offset = 0;
            do {
                int endIndex = Math.min(offset + BATCH_SIZE, listUuids.size());
                results.addAll(repository.getArtifacts(listUuids.subList(offset, endIndex),
                        selector));
                offset = endIndex;
            } while (offset < listUuids.size());
        }
        // Removes every null entry the repository returned, so the result can be shorter than the
        // uuid collection.
        results.removeAll(Collections.singletonList(null));
        return results;
    }

    /**
     * Orders artifacts by one string property using the collator inherited from
     * LocalizedComparator; the direction is fixed at construction.
     */
    private final class ArtifactStringPropertyComparator extends LocalizedComparator<ArtifactBase> {

        private String propertyName;

        private boolean ascendingOrder;

        private ArtifactStringPropertyComparator(String propertyName, boolean ascendingOrder) {
            // SECONDARY strength makes the collator ignore case differences while still telling
            // accented letters apart, so "alpha" and "Alpha" compare equal.
            collator.setStrength(Collator.SECONDARY);
            this.propertyName = propertyName;
            this.ascendingOrder = ascendingOrder;
        }

        /**
         * Descending order is produced by negating the collator's result.
         */
        public int compare(ArtifactBase o1, ArtifactBase o2) {
            int result = collator.compare(o1.getStringProperty(propertyName), o2.getStringProperty(propertyName));
            if (!ascendingOrder) {
                result *= -1;
            }
            return result;
        }
    }

}
