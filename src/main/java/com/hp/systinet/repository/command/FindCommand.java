package com.hp.systinet.repository.command;

import com.hp.systinet.repository.criteria.filtering.PropertyFilter;

/**
 * Search for artifacts of a type (its subtypes included; {@code "artifactBase"} is any type).
 */
public class FindCommand {

    private final String sdmName;
    private PropertyFilter filter;
    private boolean historical;

    /**
     * A search over artifacts of the given SDM type.
     */
    public FindCommand(String sdmName) {
        this.sdmName = sdmName;
    }

    public String getSdmName() {
        return sdmName;
    }

    public PropertyFilter getFilter() {
        return filter;
    }

    /**
     * Restricts the result to artifacts matching the filter.
     */
    public void setFilter(PropertyFilter filter) {
        this.filter = filter;
    }

    public boolean isHistorical() {
        return historical;
    }

    /**
     * When true, every stored revision is searched, not only the current ones.
     */
    public void setHistorical(boolean historical) {
        this.historical = historical;
    }
}
