package com.systinet.platform.rest.resource.taxonomy;

import com.systinet.platform.RepositoryException;

import java.util.Set;

/**
 * Reports where a taxonomy is used, so that an edit of the taxonomy can show what it affects.
 */
public interface TaxonomyUsageProvider {

    /**
     * Returns the usages of the taxonomy with the given id.
     *
     * @param taxonomyId taxonomy key
     * @param userHasWritePermission whether the current user may edit the taxonomy
     */
    Set<AffectedResult> searchTaxonomyUsages(String taxonomyId, boolean userHasWritePermission)
            throws RepositoryException;
}
