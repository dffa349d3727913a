package com.systinet.platform.sdm.xsd;

/**
 * Artifact type hierarchy: its root.
 */
public class Categories {

    private final Category category;

    /**
     * Creates the element.
     */
    public Categories(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }
}
