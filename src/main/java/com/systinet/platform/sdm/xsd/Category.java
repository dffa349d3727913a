package com.systinet.platform.sdm.xsd;

/**
 * Node of the artifact type hierarchy: the artifact type URI and its subtypes (null for a leaf).
 */
public class Category {

    private final String artifactUri;
    private final Category[] category;

    /**
     * Creates the element.
     */
    public Category(String artifactUri, Category[] category) {
        this.artifactUri = artifactUri;
        this.category = category;
    }

    public String getArtifactUri() {
        return artifactUri;
    }

    public Category[] getCategory() {
        return category;
    }
}
