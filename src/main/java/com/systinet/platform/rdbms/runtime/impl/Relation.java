package com.systinet.platform.rdbms.runtime.impl;

/**
 * Constants of the stored relations (ry_docRel).
 */
public final class Relation {

    /** Value of ry_docRel.state for a relation pinned to an exact target revision. */
    public static final String STATE_EXACT = "exact";

    private Relation() {
    }

    /**
     * Returns the exact state as an SQL literal: 'exact'.
     */
    public static String getExactStateQuoted() {
        return "'" + STATE_EXACT + "'";
    }
}
