package com.systinet.platform.sdm.xsd;

/**
 * Properties of a legacy artifact type: those it declares, and the groups of inherited ones it includes.
 */
public class Properties {

    private final Property[] property;
    private final IncludePropertyGroups includePropertyGroups;

    /**
     * Creates the element.
     */
    public Properties(Property[] property, IncludePropertyGroups includePropertyGroups) {
        this.property = property;
        this.includePropertyGroups = includePropertyGroups;
    }

    public Property[] getProperty() {
        return property;
    }

    public IncludePropertyGroups getIncludePropertyGroups() {
        return includePropertyGroups;
    }
}
