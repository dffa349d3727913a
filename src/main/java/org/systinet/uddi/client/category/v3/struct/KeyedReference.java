package org.systinet.uddi.client.category.v3.struct;

/**
 * Reference to a taxonomy value: taxonomy key (tModelKey), value name and value.
 */
public class KeyedReference {

    private final String tModelKey;
    private final String keyName;
    private final String keyValue;

    /**
     * Creates the reference.
     */
    public KeyedReference(String tModelKey, String keyName, String keyValue) {
        this.tModelKey = tModelKey;
        this.keyName = keyName;
        this.keyValue = keyValue;
    }

    /**
     * Returns the taxonomy key.
     */
    public String getTModelKey() {
        return tModelKey;
    }

    /**
     * Returns the name of the value.
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * Returns the value.
     */
    public String getKeyValue() {
        return keyValue;
    }
}
