package com.hp.systinet.repository.sdm.propertytypes;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * A category: a value of a taxonomy (taxonomy URI, display name, value). Equal when all three are equal.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taxonomyURI;
    private String name;
    private String val;

    /**
     * An empty category, to be filled by the setters.
     */
    public Category() {
    }

    /**
     * A category of the taxonomy with the given name and value.
     */
    public Category(String taxonomyURI, String name, String val) {
        this.taxonomyURI = taxonomyURI;
        this.name = name;
        this.val = val;
    }

    public String getTaxonomyURI() {
        return taxonomyURI;
    }

    public void setTaxonomyURI(String taxonomyURI) {
        this.taxonomyURI = taxonomyURI;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Category)) {
            return false;
        }
        Category c = (Category) o;
        return ObjectUtils.equals(taxonomyURI, c.taxonomyURI) && ObjectUtils.equals(name, c.name)
                && ObjectUtils.equals(val, c.val);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(taxonomyURI) * 31 * 31 + ObjectUtils.hashCode(name) * 31 + ObjectUtils.hashCode(val);
    }

    @Override
    public String toString() {
        return "[" + taxonomyURI + ", " + name + ", " + val + "]";
    }
}
