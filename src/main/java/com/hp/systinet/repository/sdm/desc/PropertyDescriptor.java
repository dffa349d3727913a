package com.hp.systinet.repository.sdm.desc;

/**
 * Metadata of an artifact property, read from the artifact-types data file.
 */
public class PropertyDescriptor {

    /**
     * Value kinds: a string, a {@link com.hp.systinet.repository.sdm.propertytypes.Category}, the category bag,
     * or a relation to another artifact.
     */
    public enum Kind {
        STRING, CATEGORY, CATEGORY_BAG, RELATION
    }

    private final String propertyName;
    private final String label;
    private final Kind kind;
    private final boolean multiple;
    private final boolean system;
    private final String taxonomyUri;
    private final String targetSdmName;
    private final boolean aggregation;
    private final boolean incoming;

    /**
     * A property; {@code taxonomyUri} is for categories, {@code targetSdmName}, {@code aggregation} and
     * {@code incoming} for relations (an incoming property holds the relations other artifacts have to this one).
     */
    public PropertyDescriptor(String propertyName, String label, Kind kind, boolean multiple, boolean system,
                              String taxonomyUri, String targetSdmName, boolean aggregation, boolean incoming) {
        this.propertyName = propertyName;
        this.label = label;
        this.kind = kind;
        this.multiple = multiple;
        this.system = system;
        this.taxonomyUri = taxonomyUri;
        this.targetSdmName = targetSdmName;
        this.aggregation = aggregation;
        this.incoming = incoming;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * The UI label (the name when the data file gives none).
     */
    public String getLabel() {
        return label;
    }

    public Kind getKind() {
        return kind;
    }

    public PropertyCardinality getPropertyCardinality() {
        return multiple ? PropertyCardinality.MULTIPLE : PropertyCardinality.SINGLE;
    }

    /**
     * True for properties maintained by the system rather than edited by users.
     */
    public boolean isSystemProperty() {
        return system;
    }

    /**
     * The taxonomy of a category property, else null.
     */
    public String getTaxonomyUri() {
        return taxonomyUri;
    }

    public boolean isRelationship() {
        return kind == Kind.RELATION;
    }

    /**
     * The SDM name of the type a relation points to (null = any type).
     */
    public String getTargetSdmName() {
        return targetSdmName;
    }

    /**
     * True for an outgoing relation that aggregation (governance of whole trees) follows.
     */
    public boolean isAggregation() {
        return aggregation;
    }

    /**
     * True for the read-only property holding the incoming relations.
     */
    public boolean isIncoming() {
        return incoming;
    }
}
