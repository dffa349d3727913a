package com.hp.systinet.repository.domain;

/**
 * A domain of the repository: artifacts live in one domain, and domains form a tree under
 * "topLevelDomain".
 */
public class Domain {

    private final String domainId;

    private final String parentDomainId;

    /**
     * Creates a domain; the parent id is null for the top-level domain.
     */
    public Domain(String domainId, String parentDomainId) {
        this.domainId = domainId;
        this.parentDomainId = parentDomainId;
    }

    /**
     * Returns the id of the domain.
     */
    public String getDomainId() {
        return domainId;
    }

    /**
     * Returns the id of the parent domain, null for the top-level domain.
     */
    public String getParentDomainId() {
        return parentDomainId;
    }

    @Override
    public String toString() {
        return domainId;
    }
}
