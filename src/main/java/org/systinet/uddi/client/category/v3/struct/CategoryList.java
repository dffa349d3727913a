package org.systinet.uddi.client.category.v3.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * List of taxonomy categories as the legacy taxonomy API returns them.
 */
public class CategoryList {

    private final List<Category> categoryArrayList = new ArrayList<Category>();

    /**
     * Returns the categories, in order; the list is live and never null.
     */
    public List<Category> getCategoryArrayList() {
        return categoryArrayList;
    }
}
