package com.hp.systinet.persistence.dao;

/**
 * Turns a user's search text into a value for an SQL/HQL <code>like</code>.
 */
public final class WildcardUtils {

    private WildcardUtils() {
    }

    /**
     * Replaces the user wildcards <code>*</code> (any text) and <code>?</code> (one character) by
     * <code>%</code> and <code>_</code>.
     *
     * @param search the user's text; null is taken as empty
     * @param addWildcards true to match the text anywhere: the value is wrapped in <code>%</code>
     *        unless it already holds one
     * @return the like value
     */
    public static String getFilterValue(String search, boolean addWildcards) {
        String value = search == null ? "" : search.replace('*', '%').replace('?', '_');
        if (addWildcards && value.indexOf('%') < 0) {
            value = "%" + value + "%";
        }
        return value;
    }
}
