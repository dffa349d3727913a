package org.systinet.platform.sdm.xsd.property.type;

/**
 * Value of a category property in legacy artifact content: taxonomy, value name and value.
 */
public class CategoryPropertyType {

    private final String taxonomyUri;
    private final String name;
    private final String value;

    /**
     * Creates the value.
     */
    public CategoryPropertyType(String taxonomyUri, String name, String value) {
        this.taxonomyUri = taxonomyUri;
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the taxonomy key.
     */
    public String getTaxonomyUri() {
        return taxonomyUri;
    }

    /**
     * Returns the name of the value.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value.
     */
    public String getValue() {
        return value;
    }
}
