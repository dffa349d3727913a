package com.systinet.platform.sdm.xsd;

/**
 * XML schema of a property: the property type it is based on (a URN) and its element (local name = property name).
 */
public class XmlSchema {

    private final String basedOnPropertyType;
    private final QName element;

    /**
     * Creates the element.
     */
    public XmlSchema(String basedOnPropertyType, QName element) {
        this.basedOnPropertyType = basedOnPropertyType;
        this.element = element;
    }

    public String getBasedOnPropertyType() {
        return basedOnPropertyType;
    }

    public QName getElement() {
        return element;
    }
}
