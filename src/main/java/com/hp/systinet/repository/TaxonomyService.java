package com.hp.systinet.repository;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.io.InputStream;
import java.util.List;

/**
 * Taxonomies of the repository. A taxonomy is stored as a taxonomy artifact whose content is its
 * XML document: a root element with the attributes tModelKey (the taxonomy key) and name, holding a
 * categories element whose category children carry keyName, keyValue and disabled, and may hold
 * category children of their own (a hierarchy).
 */
public interface TaxonomyService {

    /**
     * Returns all values of the taxonomy, disabled ones included, parents before their children.
     *
     * @throws IllegalArgumentException when no taxonomy has the key
     */
    List<Category> getFlatCategoryList(String taxonomyKey);

    /**
     * Returns the top-level values of the taxonomy.
     *
     * @throws IllegalArgumentException when no taxonomy has the key
     */
    List<Category> getRootCategories(String taxonomyKey);

    /**
     * Returns the path from a top-level value down to the value given, both included; empty when
     * the taxonomy has no such value.
     *
     * @throws IllegalArgumentException when no taxonomy has the key
     */
    List<Category> getCategoryPath(String taxonomyKey, String value);

    /**
     * Returns the uuid of the taxonomy artifact holding the taxonomy, null when there is none.
     */
    Uuid getTaxonomyArtifactUuid(String taxonomyKey);

    /**
     * Re-imports the taxonomy from its XML document, replacing the stored one (a new revision of the
     * taxonomy artifact), with the rights of the current security context.
     *
     * @throws IllegalArgumentException when no taxonomy has the key, or the document is not a
     *         taxonomy document of that key
     */
    void updateTaxonomy(String taxonomyKey, InputStream taxonomyXml);
}
