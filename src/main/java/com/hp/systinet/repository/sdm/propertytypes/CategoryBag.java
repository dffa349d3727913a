package com.hp.systinet.repository.sdm.propertytypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The free categorization of an artifact: categories and groups of categories. Value equality.
 */
public class CategoryBag implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Category> categories = new ArrayList<Category>();
    private final List<CategoryGroup> categoryGroups = new ArrayList<CategoryGroup>();

    /**
     * The categories outside groups; a mutable list, never null.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * The category groups; a mutable list, never null.
     */
    public List<CategoryGroup> getCategoryGroups() {
        return categoryGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CategoryBag)) {
            return false;
        }
        CategoryBag b = (CategoryBag) o;
        return categories.equals(b.categories) && categoryGroups.equals(b.categoryGroups);
    }

    @Override
    public int hashCode() {
        return categories.hashCode() * 31 + categoryGroups.hashCode();
    }

    @Override
    public String toString() {
        return "bag" + categories + categoryGroups;
    }
}
