package com.systinet.platform.sdm.xsd;

/**
 * Legacy description of an artifact type: its XML element (local name = SDM name) and its properties.
 */
public class ArtifactDescriptor {

    private final QName element;
    private final Properties properties;

    /**
     * Creates the element.
     */
    public ArtifactDescriptor(QName element, Properties properties) {
        this.element = element;
        this.properties = properties;
    }

    public QName getElement() {
        return element;
    }

    public Properties getProperties() {
        return properties;
    }
}
