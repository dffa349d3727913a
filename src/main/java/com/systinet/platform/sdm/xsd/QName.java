package com.systinet.platform.sdm.xsd;

/**
 * Qualified name of an XML element of the metadata model.
 */
public class QName {

    private final String namespace;
    private final String localName;

    /**
     * Creates the name.
     */
    public QName(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public String toString() {
        return "{" + namespace + "}" + localName;
    }
}
