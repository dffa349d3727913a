package com.systinet.platform.sdm.xsd;

/**
 * The artifact type hierarchy of the metadata model.
 */
public class ArtifactsHierarchy {

    private final Categories categories;

    /**
     * Creates the element.
     */
    public ArtifactsHierarchy(Categories categories) {
        this.categories = categories;
    }

    public Categories getCategories() {
        return categories;
    }
}
