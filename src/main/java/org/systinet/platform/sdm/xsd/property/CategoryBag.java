package org.systinet.platform.sdm.xsd.property;

import org.systinet.platform.sdm.xsd.property.type.CategoryPropertyGroupType;
import org.systinet.platform.sdm.xsd.property.type.CategoryPropertyType;

/**
 * Category bag of legacy artifact content: direct categories and groups of categories.
 */
public class CategoryBag {

    private final CategoryPropertyType[] category;
    private final CategoryPropertyGroupType[] categoryGroup;

    /**
     * Creates the bag.
     */
    public CategoryBag(CategoryPropertyType[] category, CategoryPropertyGroupType[] categoryGroup) {
        this.category = category;
        this.categoryGroup = categoryGroup;
    }

    /**
     * Returns the direct categories.
     */
    public CategoryPropertyType[] getCategory() {
        return category;
    }

    /**
     * Returns the category groups.
     */
    public CategoryPropertyGroupType[] getCategoryGroup() {
        return categoryGroup;
    }
}
