package com.hp.systinet.repository.impl;

import com.hp.systinet.repository.sdm.propertytypes.Category;

/**
 * One stored value of an artifact property at a revision (entity {@code daoProperty}): a string or a
 * category; for the category bag, {@code grp} is the index of the category group (null outside groups).
 */
class PropertyRow {

    Long id;
    Long resourceId;
    Integer revision;
    String propName;
    int idx;
    Integer grp;
    String str;
    Category category;

    PropertyRow() {
    }

    PropertyRow(Long resourceId, Integer revision, String propName, int idx, Integer grp, Object value) {
        this.resourceId = resourceId;
        this.revision = revision;
        this.propName = propName;
        this.idx = idx;
        this.grp = grp;
        if (value instanceof Category) {
            Category c = (Category) value;
            category = new Category(c.getTaxonomyURI(), c.getName(), c.getVal());
        } else {
            str = (String) value;
        }
    }

    /**
     * The value: the category, else the string.
     */
    Object value() {
        return category != null ? category : str;
    }
}
