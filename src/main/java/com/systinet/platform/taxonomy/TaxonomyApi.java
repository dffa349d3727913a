package com.systinet.platform.taxonomy;

import com.hp.systinet.repository.TaxonomyService;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.Session;

import java.util.List;

import org.systinet.platform.ClientExceptionCodes;
import org.systinet.uddi.client.category.v3.struct.CategoryList;
import org.systinet.uddi.client.category.v3.struct.KeyedReference;

/**
 * Legacy taxonomy API of a session, over the {@link TaxonomyService}.
 */
public final class TaxonomyApi {

    private final TaxonomyService taxonomyService;

    private TaxonomyApi(TaxonomyService taxonomyService) {
        this.taxonomyService = taxonomyService;
    }

    /**
     * Returns the taxonomy API of the session.
     *
     * @throws RepositoryException NOT_FOUND when the session is null
     */
    public static TaxonomyApi getInstance(Session session) throws RepositoryException {
        if (session == null) {
            throw new RepositoryException(ClientExceptionCodes.NOT_FOUND, "No session");
        }
        return new TaxonomyApi(session.getTaxonomyService());
    }

    /**
     * Returns the top-level values of the taxonomy (empty when it has no predefined values).
     *
     * @throws RepositoryException NOT_FOUND when the taxonomy does not exist
     */
    public CategoryList getRootCategory(String taxonomyUri) throws RepositoryException {
        try {
            return toList(taxonomyService.getRootCategories(taxonomyUri));
        } catch (IllegalArgumentException e) {
            throw new RepositoryException(ClientExceptionCodes.NOT_FOUND, e.getMessage(), e);
        }
    }

    /**
     * Returns the values from a top-level value down to the given value, both included; empty when
     * the taxonomy has no such value.
     *
     * @throws RepositoryException NOT_FOUND when the taxonomy does not exist
     */
    public CategoryList getRootPath(String taxonomyUri, String value) throws RepositoryException {
        try {
            return toList(taxonomyService.getCategoryPath(taxonomyUri, value));
        } catch (IllegalArgumentException e) {
            throw new RepositoryException(ClientExceptionCodes.NOT_FOUND, e.getMessage(), e);
        }
    }

    private static CategoryList toList(List<Category> categories) {
        CategoryList list = new CategoryList();
        for (Category c : categories) {
            list.getCategoryArrayList().add(new org.systinet.uddi.client.category.v3.struct.Category(
                    new KeyedReference(c.getTaxonomyURI(), c.getName(), c.getVal())));
        }
        return list;
    }
}
