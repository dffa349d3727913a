package com.hp.systinet.repository.structures;

import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Selects the parts of an artifact to load. System attributes, name and description are always loaded.
 */
public class ArtifactPartSelector {

    /** Every property, the category bag and the relations in both directions. */
    public static final ArtifactPartSelector ALL_PROPERTIES = new ArtifactPartSelector(true, true, true);
    /** Only system attributes, name and description. */
    public static final ArtifactPartSelector NO_PROPERTIES = new ArtifactPartSelector(false, false, false);
    /** Name and description. */
    public static final ArtifactPartSelector NAME_DESCRIPTION = new ArtifactPartSelector("name", "description");
    /** The relations in both directions (outgoing relation properties and incoming relations). */
    public static final ArtifactPartSelector RELATIONS = new ArtifactPartSelector(false, true, true);
    /** Every property and the category bag, no relations. */
    public static final ArtifactPartSelector NO_RELATIONS = new ArtifactPartSelector(true, false, false);
    /** The incoming relations only. */
    public static final ArtifactPartSelector INCOMING_RELATIONS = new ArtifactPartSelector(false, false, true);

    private final Set<String> names = new HashSet<String>();
    private final boolean properties;
    private final boolean outgoing;
    private final boolean incoming;

    private ArtifactPartSelector(boolean properties, boolean outgoing, boolean incoming) {
        this.properties = properties;
        this.outgoing = outgoing;
        this.incoming = incoming;
    }

    /**
     * Selects the named properties (e.g. {@code "categoryBag"}, {@code "_deleted"} or an SDM property).
     */
    public ArtifactPartSelector(String... propertyNames) {
        this(Arrays.asList(propertyNames));
    }

    /**
     * Selects the named properties.
     */
    public ArtifactPartSelector(Collection<String> propertyNames) {
        this(false, false, false);
        names.addAll(propertyNames);
    }

    /**
     * The union of this selector and the other one.
     */
    public ArtifactPartSelector merge(ArtifactPartSelector other) {
        ArtifactPartSelector result = new ArtifactPartSelector(properties || other.properties,
                outgoing || other.outgoing, incoming || other.incoming);
        result.names.addAll(names);
        result.names.addAll(other.names);
        return result;
    }

    /**
     * True when the selector loads the given property.
     */
    public boolean selects(PropertyDescriptor descriptor) {
        if (names.contains(descriptor.getPropertyName())) {
            return true;
        }
        if (!descriptor.isRelationship()) {
            return properties;
        }
        return descriptor.isIncoming() ? incoming : outgoing;
    }

    @Override
    public String toString() {
        return "parts" + names + (properties ? "+properties" : "") + (outgoing ? "+outgoing" : "")
                + (incoming ? "+incoming" : "");
    }
}
