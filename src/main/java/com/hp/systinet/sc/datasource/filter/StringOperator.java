package com.hp.systinet.sc.datasource.filter;

/**
 * How a filter value is compared: as a case-insensitive substring (<code>*</code> matches
 * anything) or exactly.
 */
public enum StringOperator {
    LIKE,
    EQUALS
}
