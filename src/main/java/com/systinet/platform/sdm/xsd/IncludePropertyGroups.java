package com.systinet.platform.sdm.xsd;

/**
 * URIs of the property groups an artifact type includes.
 */
public class IncludePropertyGroups {

    private final String[] uri;

    /**
     * Creates the element.
     */
    public IncludePropertyGroups(String[] uri) {
        this.uri = uri;
    }

    public String[] getUri() {
        return uri;
    }
}
