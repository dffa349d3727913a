package com.systinet.platform.sdm.xsd;

/**
 * Legacy description of a property: whether it is a system property, and its XML schema.
 */
public class PropertyDescriptor {

    private final Boolean system;
    private final XmlSchema xmlSchema;

    /**
     * Creates the element.
     */
    public PropertyDescriptor(Boolean system, XmlSchema xmlSchema) {
        this.system = system;
        this.xmlSchema = xmlSchema;
    }

    public Boolean getSystem() {
        return system;
    }

    public XmlSchema getXmlSchema() {
        return xmlSchema;
    }
}
