package com.systinet.platform.impl;

import com.systinet.platform.RevisionHolder;

/**
 * Plug-in of the legacy store resolving which revision of a document a revision selector means.
 */
public interface RevisionResolver {

    /**
     * Returns the revision of the document at the path that the selector means, or 0 when this
     * resolver does not handle the selector.
     */
    int resolveRevision(RevisionHolder revisionHolder, String path);

    /**
     * Returns the SQL reading all relations of the resource at the given revision, or null when
     * this resolver does not handle the selector.
     */
    String getAllRelationsQuery(long resourceId, long revision, RevisionHolder revisionHolder);
}
