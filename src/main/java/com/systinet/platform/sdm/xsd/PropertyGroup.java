package com.systinet.platform.sdm.xsd;

/**
 * Group of properties: those one artifact type declares.
 */
public class PropertyGroup {

    private final Property[] property;

    /**
     * Creates the element.
     */
    public PropertyGroup(Property[] property) {
        this.property = property;
    }

    public Property[] getProperty() {
        return property;
    }
}
