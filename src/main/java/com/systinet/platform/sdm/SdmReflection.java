package com.systinet.platform.sdm;

import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.systinet.platform.sdm.xsd.ArtifactDescriptor;
import com.systinet.platform.sdm.xsd.ArtifactsHierarchy;
import com.systinet.platform.sdm.xsd.Categories;
import com.systinet.platform.sdm.xsd.Category;
import com.systinet.platform.sdm.xsd.IncludePropertyGroups;
import com.systinet.platform.sdm.xsd.Properties;
import com.systinet.platform.sdm.xsd.Property;
import com.systinet.platform.sdm.xsd.PropertyDescriptor;
import com.systinet.platform.sdm.xsd.PropertyGroup;
import com.systinet.platform.sdm.xsd.QName;
import com.systinet.platform.sdm.xsd.XmlSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata model as the legacy API describes it, built from the {@link ArtifactRegistry}.
 * Artifact types have the URI {@value #ARTIFACT_URI}&lt;sdmName&gt;; a type lists the properties it
 * declares itself and includes one property group per ancestor ({@value #GROUP_URI}&lt;ancestor&gt;)
 * with the properties that ancestor declares; a property declared by type t has the URI
 * {@value #PROPERTY_URI}&lt;t&gt;:&lt;name&gt;. Each concrete type has an artifact collection named by its SDM name.
 */
public final class SdmReflection {

    /** Namespace of the artifact and property elements. */
    public static final String NAMESPACE = "urn:com:systinet:soa:model";
    /** Prefix of artifact type URIs. */
    public static final String ARTIFACT_URI = "urn:com:systinet:soa:model:artifacts:";
    /** Prefix of property URIs. */
    public static final String PROPERTY_URI = "urn:com:systinet:soa:model:properties:";
    /** Prefix of property group URIs. */
    public static final String GROUP_URI = "urn:com:systinet:soa:model:propertyGroups:";
    /** Prefix of property type URNs; a category property is based on ...:category. */
    public static final String PROPERTY_TYPE_URI = "urn:com:systinet:soa:model:propertyTypes:";

    private static SdmReflection instance;

    private final Map<String, ArtifactDescriptor> artifacts = new HashMap<String, ArtifactDescriptor>();
    private final Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
    private final Map<String, Boolean> multiple = new HashMap<String, Boolean>();
    private final Map<String, PropertyGroup> groups = new HashMap<String, PropertyGroup>();
    private final List<String> collections = new ArrayList<String>();
    private final ArtifactsHierarchy hierarchy;

    private SdmReflection(ArtifactRegistry registry) {
        com.hp.systinet.repository.sdm.desc.ArtifactDescriptor root = null;
        for (com.hp.systinet.repository.sdm.desc.ArtifactDescriptor type : registry.enumerateArtifactDescriptors()) {
            String sdmName = type.getSdmName();
            com.hp.systinet.repository.sdm.desc.ArtifactDescriptor parent = type.getExtendedArtifactDescriptor();
            List<Property> own = new ArrayList<Property>();
            for (com.hp.systinet.repository.sdm.desc.PropertyDescriptor pd : type.enumerateProperties()) {
                if (parent == null || parent.getPropertyDescriptor(pd.getPropertyName()) != pd) {
                    String uri = PROPERTY_URI + sdmName + ":" + pd.getPropertyName();
                    own.add(new Property(uri));
                    properties.put(uri, new PropertyDescriptor(pd.isSystemProperty(), new XmlSchema(
                            PROPERTY_TYPE_URI + basedOn(pd.getKind()), new QName(NAMESPACE, pd.getPropertyName()))));
                    multiple.put(uri, pd.getPropertyCardinality().isMultiple());
                }
            }
            Property[] ownArray = own.toArray(new Property[own.size()]);
            groups.put(GROUP_URI + sdmName, new PropertyGroup(ownArray));
            List<String> included = new ArrayList<String>();
            for (com.hp.systinet.repository.sdm.desc.ArtifactDescriptor a = parent; a != null; a = a.getExtendedArtifactDescriptor()) {
                included.add(GROUP_URI + a.getSdmName());
            }
            artifacts.put(ARTIFACT_URI + sdmName, new ArtifactDescriptor(new QName(NAMESPACE, sdmName),
                    new Properties(ownArray, new IncludePropertyGroups(included.toArray(new String[included.size()])))));
            if (!type.isAbstract()) {
                collections.add(sdmName);
            }
            if (parent == null) {
                root = type;
            }
        }
        hierarchy = new ArtifactsHierarchy(new Categories(root == null ? null : node(root, registry)));
    }

    private static String basedOn(com.hp.systinet.repository.sdm.desc.PropertyDescriptor.Kind kind) {
        switch (kind) {
            case CATEGORY: return "category";
            case CATEGORY_BAG: return "categoryBag";
            case RELATION: return "relation";
            default: return "string";
        }
    }

    private static Category node(com.hp.systinet.repository.sdm.desc.ArtifactDescriptor type, ArtifactRegistry registry) {
        List<Category> sub = new ArrayList<Category>();
        for (com.hp.systinet.repository.sdm.desc.ArtifactDescriptor d : registry.enumerateArtifactDescriptors()) {
            if (d.getExtendedArtifactDescriptor() == type) {
                sub.add(node(d, registry));
            }
        }
        return new Category(ARTIFACT_URI + type.getSdmName(), sub.isEmpty() ? null : sub.toArray(new Category[sub.size()]));
    }

    /**
     * Returns the one instance, made from the artifact registry on first use.
     */
    public static synchronized SdmReflection getInstance() {
        if (instance == null) {
            instance = new SdmReflection(ArtifactRegistry.getInstance());
        }
        return instance;
    }

    /**
     * Returns the names of the artifact collections, one per concrete artifact type (its SDM name).
     */
    public String[] getArtifactCollections() {
        return collections.toArray(new String[collections.size()]);
    }

    /**
     * Returns the artifact type hierarchy.
     */
    public ArtifactsHierarchy getArtifactsHierachy() {
        return hierarchy;
    }

    /**
     * Returns the artifact type of the URI, null when unknown.
     */
    public ArtifactDescriptor getArtifact(String uri) {
        return artifacts.get(uri);
    }

    /**
     * Returns the property of the URI, null when unknown.
     */
    public PropertyDescriptor getProperty(String uri) {
        return properties.get(uri);
    }

    /**
     * Returns the property group of the URI, null when unknown.
     */
    public PropertyGroup findPropertyGroup(String uri) {
        return groups.get(uri);
    }

    /**
     * Tells whether the property of the URI holds several values (false when unknown).
     */
    public boolean isPropertyMultiple(ArtifactDescriptor artifact, String propertyUri) {
        return Boolean.TRUE.equals(multiple.get(propertyUri));
    }
}
