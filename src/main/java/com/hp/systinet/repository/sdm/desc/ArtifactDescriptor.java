package com.hp.systinet.repository.sdm.desc;

import com.hp.systinet.repository.events.SdmModelType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of an artifact type, read from the artifact-types data file; properties include inherited ones.
 */
public class ArtifactDescriptor {

    private final String sdmName;
    private final String label;
    private final boolean abstractType;
    private final SdmModelType sdmModel;
    private final String javaClass;
    private final ArtifactDescriptor parent;
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();

    /**
     * A type extending {@code parent} (null at the root) with its own properties added to the inherited ones.
     */
    public ArtifactDescriptor(String sdmName, String label, boolean abstractType, SdmModelType sdmModel,
                              String javaClass, ArtifactDescriptor parent, List<PropertyDescriptor> ownProperties) {
        this.sdmName = sdmName;
        this.label = label;
        this.abstractType = abstractType;
        this.sdmModel = sdmModel;
        this.javaClass = javaClass;
        this.parent = parent;
        if (parent != null) {
            properties.putAll(parent.properties);
        }
        for (PropertyDescriptor pd : ownProperties) {
            properties.put(pd.getPropertyName(), pd);
        }
    }

    public String getSdmName() {
        return sdmName;
    }

    /**
     * The UI label (the SDM name when the data file gives none).
     */
    public String getLabel() {
        return label;
    }

    public boolean isAbstract() {
        return abstractType;
    }

    public SdmModelType getSdmModel() {
        return sdmModel;
    }

    /**
     * The Java class of artifacts of this type.
     */
    public String getJavaClass() {
        return javaClass;
    }

    /**
     * The type this one extends, null at the root.
     */
    public ArtifactDescriptor getExtendedArtifactDescriptor() {
        return parent;
    }

    /**
     * True when this type is the named type or extends it.
     */
    public boolean isInstanceOf(String typeSdmName) {
        for (ArtifactDescriptor d = this; d != null; d = d.parent) {
            if (d.sdmName.equals(typeSdmName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPropertyDefined(String propertyName) {
        return properties.containsKey(propertyName);
    }

    /**
     * The property, null if the type has none of that name.
     */
    public PropertyDescriptor getPropertyDescriptor(String propertyName) {
        return properties.get(propertyName);
    }

    /**
     * All properties, inherited first.
     */
    public List<PropertyDescriptor> enumerateProperties() {
        return new ArrayList<PropertyDescriptor>(properties.values());
    }

    /**
     * All relation properties, the incoming one included.
     */
    public List<PropertyDescriptor> enumerateRelations() {
        return enumerateRelations(true);
    }

    /**
     * The relation properties; the incoming one only when {@code includeIncoming}.
     */
    public List<PropertyDescriptor> enumerateRelations(boolean includeIncoming) {
        List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor pd : properties.values()) {
            if (pd.isRelationship() && (includeIncoming || !pd.isIncoming())) {
                result.add(pd);
            }
        }
        return result;
    }

    /**
     * The category-valued properties (not the category bag).
     */
    public List<PropertyDescriptor> enumerateCategories() {
        List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor pd : properties.values()) {
            if (pd.getKind() == PropertyDescriptor.Kind.CATEGORY) {
                result.add(pd);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return sdmName;
    }
}
