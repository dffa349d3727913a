package org.systinet.platform.sdm.xsd.property.type;

/**
 * Group of categories inside a legacy category bag.
 */
public class CategoryPropertyGroupType {

    private final CategoryPropertyType[] category;

    /**
     * Creates the group.
     */
    public CategoryPropertyGroupType(CategoryPropertyType[] category) {
        this.category = category;
    }

    /**
     * Returns the categories of the group.
     */
    public CategoryPropertyType[] getCategory() {
        return category;
    }
}
