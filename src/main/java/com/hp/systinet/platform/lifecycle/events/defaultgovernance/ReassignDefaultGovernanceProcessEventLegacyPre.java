package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.events.AllCollectionsEventHandler;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.repository.sdm.ValuesFactory;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.Session;
import com.systinet.platform.handlers.Event;
import com.systinet.platform.sdm.SdmHelper;
import com.systinet.platform.sdm.SdmReflection;
import com.systinet.platform.sdm.xsd.ArtifactDescriptor;
import com.systinet.platform.sdm.xsd.Properties;
import com.systinet.platform.sdm.xsd.Property;
import com.systinet.platform.sdm.xsd.PropertyDescriptor;
import com.systinet.platform.sdm.xsd.PropertyGroup;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.platform.sdm.xsd.artifact.Artifact;
import org.systinet.platform.sdm.xsd.property.CategoryBag;
import org.systinet.platform.sdm.xsd.property.type.CategoryPropertyGroupType;
import org.systinet.platform.sdm.xsd.property.type.CategoryPropertyType;

/**
 * Before a document update, marks the artifact for default-process reevaluation when its category
 * values change. The post-update handler reads and clears the mark through isArtifactToReevaluate.
 */
public class ReassignDefaultGovernanceProcessEventLegacyPre extends AllCollectionsEventHandler {

	private static final Log logger = LogFactory.getLog(ReassignDefaultGovernanceProcessEventLegacyPre.class);

	@Autowired
	private GovernanceApi governanceApi;

	@Autowired
	private ValuesFactory valuesFactory;

	/**
	 * One UUID per thread. A later mark on the same thread replaces an earlier one that was not
	 * yet consumed.
	 */
	private ThreadLocal<Uuid> artifactUuidsToReevaluate = new ThreadLocal<Uuid>();

	private static final String URN_SOA_MODEL_PROPERTYTYPES_CATEGORY = "urn:com:systinet:soa:model:propertyTypes:category";
	private static final String GROUP_SUFFIX = "Group";

	private static final String CATEGORY_BAG = "CategoryBag";

	public void onEvent(Event ev) throws RepositoryException {
		Event.Type type = ev.getEventType();
		if (Event.Type.BEFORE_UPDATE_DOCUMENT.equals(type)) {
			if (ev.getMeta() != null && ev.getMeta().getUuid() != null) {
				Session session = ev.getSession();
				Uuid artifactUuid = valuesFactory.toUuid(ev.getMeta().getUuid());
				Artifact artifactAfterUpdate = SdmHelper.getArtifact(ev.getMeta());

				// Without a UUID or a readable new artifact, nothing is marked.
				if (artifactUuid != null && artifactAfterUpdate != null) {
					Artifact artifactBeforeUpdate = SdmHelper.getArtifact(session, artifactAfterUpdate.getHref());
					// A missing governance record counts as ungoverned, so the artifact qualifies
					// for reevaluation.
					GovernanceRecord record = governanceApi.getGovernanceRecord(artifactUuid);

					// if the artifact is not governed or it is optional
					// governed, so we have to evaluate default process
					if (record == null
							|| (!record.isGoverned() && record.getDefaultGovernance())
							|| (record.isGoverned() && !record.getInTransition() && record
									.isRoot()
									&& record.getDefaultGovernance() && record.getLastApprovedState() == null)) {
						// Reached for ungoverned artifacts with default governance, and for
						// governed root artifacts that have default governance, are not in
						// transition and have no approved state yet.
						Map<String, Boolean> categoryProperties = getCategoryProperties(artifactAfterUpdate);

						if (wasAnyCategoryPropertyChanged(artifactBeforeUpdate, artifactAfterUpdate, categoryProperties))
							artifactUuidsToReevaluate.set(artifactUuid);
					}
				}
			}
		}

	}

	/**
	 * This method find all category properties type. Returns map where key is a
	 * name of property and value is flag "multiple". <code>true</code> indicates
	 * that property is multiple.
	 * 
	 * @param artifact
	 *            artifact whose category properties are looked up.
	 * @return map where key is a name of property and value is flag "multiple".
	 * <code>true</code> indicates that property is multiple.
	 * @throws RepositoryException
	 *             if some error occurs
	 */
	private Map<String, Boolean> getCategoryProperties(Artifact artifact) throws RepositoryException {
		// Keys are capitalised element local names. For example, "foo" becomes "Foo", which is
		// then used to find the getter "getFoo" and the group "FooGroup".
		Map<String, Boolean> categoryProperties = new HashMap<String, Boolean>();
		String artifactType = SdmHelper.getArtifactTypeURN(artifact.getClass());
		ArtifactDescriptor descriptor = SdmReflection.getInstance().getArtifact(artifactType);
		Set<String> propertiesUri = getAllPropertiesUri(descriptor);
		for (String propertyUri : propertiesUri) {
			PropertyDescriptor propertyDescriptor = SdmReflection.getInstance().getProperty(propertyUri);
			if (propertyDescriptor.getXmlSchema() != null
					&& propertyDescriptor.getXmlSchema().getBasedOnPropertyType() != null) {
				String basedOn = propertyDescriptor.getXmlSchema().getBasedOnPropertyType();
				// Only properties based on the category property type count. System properties are
				// excluded; a null system flag counts as not system.
				if (basedOn.equals(URN_SOA_MODEL_PROPERTYTYPES_CATEGORY)
						&& (propertyDescriptor.getSystem() == null || !propertyDescriptor.getSystem())) {
					// Multiple properties are read later through their group, not directly.
					boolean multiple = SdmReflection.getInstance().isPropertyMultiple(descriptor, propertyUri);
					String propertyName = propertyDescriptor.getXmlSchema().getElement().getLocalName();
					// make first char uppercase
					propertyName = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
					categoryProperties.put(propertyName, multiple);
				}
			}
		}
		return categoryProperties;
	}

	/**
	 * This method return all properties uri existing in artifact.
	 * 
	 * @param descriptor
	 *            parent descriptor of property
	 * @return set of all properties uri
	 * @throws RepositoryException
	 *             is some error occurs
	 */
	private Set<String> getAllPropertiesUri(ArtifactDescriptor descriptor) throws RepositoryException {
		// A set, so a property listed both directly and in an included group is counted once.
		Set<String> propertiesUri = new HashSet<String>();
		Properties properties = descriptor.getProperties();

		// get uri of all properties
		if (properties.getProperty() != null && properties.getProperty().length > 0) {
			for (Property property : properties.getProperty()) {
				propertiesUri.add(property.getUri());
			}
		}

		// get uri of all groups
		if (properties.getIncludePropertyGroups() != null && properties.getIncludePropertyGroups().getUri() != null
				&& properties.getIncludePropertyGroups().getUri().length > 0) {
			String[] uris = properties.getIncludePropertyGroups().getUri();

			// get uri of all properties inside each group
			for (String uri : uris) {
				// Group URIs that cannot be resolved are skipped.
				PropertyGroup group = SdmReflection.getInstance().findPropertyGroup(uri);
				if (group != null && group.getProperty() != null && group.getProperty().length > 0) {
					for (Property property : group.getProperty()) {
						propertiesUri.add(property.getUri());
					}
				}
			}
		}
		return propertiesUri;
	}

	/**
	 * This method find whether a category property value was changed. It first
	 * compares values of properties, then values of category bags.
	 * 
	 * @param artifactBeforeUpdate
	 *            artifact before update
	 * @param artifactAfterUpdate
	 *            artifact after update (gotten from event)
	 * @param properties
	 *            name of property which has to be compared
	 * @return <code>true</code> if a category property was changed, otherwise
	 * <code>false</code>
	 * @throws RepositoryException
	 *             if some error occurs
	 */
	private boolean wasAnyCategoryPropertyChanged(Artifact artifactBeforeUpdate, Artifact artifactAfterUpdate,
			Map<String, Boolean> properties) throws RepositoryException {
		// Values from all category properties are pooled into one set per artifact. Order and
		// duplicates do not count: [A, B] and [B, A, A] compare as unchanged.
		Set<Category> valuesAfterUpdate = getPropertiesValues(artifactAfterUpdate, properties);
		Set<Category> valuesBeforeUpdate = getPropertiesValues(artifactBeforeUpdate, properties);

		// The category bag is compared only when the property values match.
		if (valuesAfterUpdate.containsAll(valuesBeforeUpdate) && valuesBeforeUpdate.containsAll(valuesAfterUpdate)) {
			return wasCategoryBagChanged(artifactBeforeUpdate, artifactAfterUpdate);
		} else
			return true;
	}

	/**
	 * This method returns all values of given properties.
	 * 
	 * @param artifact
	 *            artifact containing categories properties.
	 * @param properties
	 *            a map of properties for which values has to be taken. Map has
	 *            a flag which is marking multiple properties. If so, properties
	 *            values are encapsuled in group. 
	 * @return set of Category objects
	 * @throws RepositoryException
	 *             is some error occurs
	 */
	private Set<Category> getPropertiesValues(Artifact artifact, Map<String, Boolean> properties)
			throws RepositoryException {
		// Single-valued properties are read directly. An absent value adds nothing.
		Set<Category> values = new HashSet<Category>();
		for (Map.Entry<String, Boolean> property : properties.entrySet()) {
			if (!property.getValue()) {
				CategoryPropertyType category = (CategoryPropertyType) SdmHelper.getProperty(artifact, property
						.getKey());
				if (category != null)
					values.add(createCategory(category));
			} else {
				// multiple property. Its values are encapsulated in group.
				values.addAll(getValuesForGroupProperty(artifact, property.getKey()));
			}
		}
		return values;
	}

	/**
	 * This method get group from properties, and from this group take values
	 * for property with given name.
	 * 
	 * @param artifact
	 *            artifact containing properties
	 * @param propertyName
	 *            name of property
	 * @return set of Category objects
	 * @throws RepositoryException
	 *             if some error occurs
	 */
	private Set<Category> getValuesForGroupProperty(Artifact artifact, String propertyName) throws RepositoryException {
		// A missing group yields an empty set, the same as a group with no values.
		Set<Category> values = new HashSet<Category>();
		// group is named name_of_property + GROUP_SUFFIX
		org.systinet.platform.sdm.xsd.group.PropertyGroup group = (org.systinet.platform.sdm.xsd.group.PropertyGroup) SdmHelper
				.getProperty(artifact, propertyName + GROUP_SUFFIX);
		if (group != null) {
			// A null result (no getter, or a failed call) also yields no values.
			CategoryPropertyType[] categories = (CategoryPropertyType[]) getProperty(group, propertyName);
			if (categories != null) {
				for (CategoryPropertyType categoryPropertyType : categories) {
					values.add(createCategory(categoryPropertyType));
				}		
			}
		}
		return values;
	}

	/**
	 * This method uses reflection to get property of group.
	 * 
	 * @param group
	 *            a group which contains property
	 * @param propertyName
	 *            name of property
	 * @return property from group
	 * @throws RepositoryException
	 *             if some error occurs
	 */
	private Object getProperty(org.systinet.platform.sdm.xsd.group.PropertyGroup group, String propertyName)
			throws RepositoryException {
		// Any exception from lookup or invocation is logged as a warning and turned into null, so
		// a missing getter never stops the update.
		Object value = null;
		try {
			Method getter = group.getClass().getMethod("get" + propertyName);
			value = getter.invoke(group);
		} catch (Exception e) {
			logger.warn("Object " + group + " has no get method for property [" + propertyName + "]");
			return null;
		}
		return value;
	}

	/**
	 * This method compares values of <code>CategoryBag</code> before and after
	 * update.
	 * 
	 * @param artifactBeforeUpdate
	 *            artifact before update
	 * @param artifactAfterUpdate
	 *            artifact after update (gotten from event)
	 * @return <code>true</code> if category bag was changed, otherwise
	 * <code>false</code>
	 */
	private boolean wasCategoryBagChanged(Artifact artifactBeforeUpdate, Artifact artifactAfterUpdate)
			throws RepositoryException {
		// Both artifacts are read the same way, by the property name "CategoryBag".
		CategoryBag categoryBagBeforeUpdate = (CategoryBag) SdmHelper.getProperty(artifactBeforeUpdate, CATEGORY_BAG);
		CategoryBag categoryBagAfterUpdate = (CategoryBag) SdmHelper.getProperty(artifactAfterUpdate, CATEGORY_BAG);

		// Both bags absent means unchanged. Exactly one absent means changed.
		if (categoryBagAfterUpdate == null)
			return categoryBagBeforeUpdate != null;

		if (categoryBagBeforeUpdate == null)
			return true;

		// Each bag is flattened into a set of direct and grouped categories. Moving a category
		// into or out of a group therefore does not count as a change.
		Set<Category> categoriesAfterUpdate = getCategoriesForBag(categoryBagAfterUpdate);
		Set<Category> categoriesBeforeUpdate = getCategoriesForBag(categoryBagBeforeUpdate);
		return !categoriesAfterUpdate.containsAll(categoriesBeforeUpdate)
				|| !categoriesBeforeUpdate.containsAll(categoriesAfterUpdate);
	}

	/**
	 * Returns true at most once per mark: a match clears the mark. A different UUID leaves the
	 * mark in place.
	 */
	public boolean isArtifactToReevaluate(Uuid artifactUuid) {
		if (artifactUuidsToReevaluate.get() != null && artifactUuidsToReevaluate.get().equals(artifactUuid)) {
			artifactUuidsToReevaluate.set(null);
			return true;
		} else
			return false;
	}

	private Category createCategory(CategoryPropertyType categoryPropertyType) {
		// Throws IllegalArgumentException on null. Callers check for null first.
		Validate.notNull(categoryPropertyType);
		return new Category(categoryPropertyType.getTaxonomyUri(), categoryPropertyType.getName(),
				categoryPropertyType.getValue());
	}

	private Set<Category> getCategoriesForBag(CategoryBag bag) {
		Validate.notNull(bag);
		Set<Category> categories = new HashSet<Category>();
		// A bag with no direct categories and no groups gives an empty set.
		if (bag.getCategory() != null) {
			for (CategoryPropertyType categoryPropertyType : bag.getCategory()) {
				categories.add(createCategory(categoryPropertyType));
			}
		}
		if (bag.getCategoryGroup() != null) {
			for (CategoryPropertyGroupType group : bag.getCategoryGroup()) {
				// Groups without categories contribute nothing.
				if (group.getCategory() != null)
					for (CategoryPropertyType categoryPropertyType : group.getCategory()) {
						categories.add(createCategory(categoryPropertyType));
					}
			}
		}
		return categories;
	}
}
