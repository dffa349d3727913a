package com.hp.systinet.persistence.dao.selection;

/**
 * A text search on one property; the search string may hold the wildcards <code>*</code> and
 * <code>?</code> (see {@link com.hp.systinet.persistence.dao.WildcardUtils}).
 */
public class StringPropertyFilter {

    private final String propertyName;

    private final String searchString;

    /**
     * @param propertyName the property searched
     * @param searchString the text searched for
     */
    public StringPropertyFilter(String propertyName, String searchString) {
        this.propertyName = propertyName;
        this.searchString = searchString;
    }

    /**
     * @return the property searched
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * @return the text searched for
     */
    public String getSearchString() {
        return searchString;
    }
}
