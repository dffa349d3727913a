package com.systinet.platform.sdm.xsd;

/**
 * Reference to a property by its URI.
 */
public class Property {

    private final String uri;

    /**
     * Creates the element.
     */
    public Property(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
