package org.systinet.uddi.client.category.v3.struct;

/**
 * One category of a taxonomy, identified by its keyed reference.
 */
public class Category {

    private final KeyedReference keyedReference;

    /**
     * Creates the category from its keyed reference.
     */
    public Category(KeyedReference keyedReference) {
        this.keyedReference = keyedReference;
    }

    /**
     * Returns the taxonomy key, name and value of the category.
     */
    public KeyedReference getKeyedReference() {
        return keyedReference;
    }
}
