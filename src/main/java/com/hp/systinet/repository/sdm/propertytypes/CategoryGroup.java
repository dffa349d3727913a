package com.hp.systinet.repository.sdm.propertytypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of categories inside a category bag. Equal when the category lists are equal.
 */
public class CategoryGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Category> categories = new ArrayList<Category>();

    /**
     * The categories of the group; a mutable list, never null.
     */
    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryGroup && categories.equals(((CategoryGroup) o).categories);
    }

    @Override
    public int hashCode() {
        return categories.hashCode();
    }

    @Override
    public String toString() {
        return "group" + categories;
    }
}
