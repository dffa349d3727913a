package com.hp.systinet.security.account;

import com.hp.systinet.security.acl.PrincipalCategory;

/**
 * One assignment of a {@link SecCtxAssignments}: a group (category GROUP, no domain) or a role held
 * in a domain (category ROLE).
 */
public class SecCtxPrincipalMapping {

    private Long id;
    private String name;
    private String domainId;
    private String category;

    /**
     * For Hibernate.
     */
    public SecCtxPrincipalMapping() {
    }

    /**
     * Creates an assignment of the group or role.
     */
    public SecCtxPrincipalMapping(PrincipalCategory category, String name, String domainId) {
        this.category = category.getCategory();
        this.name = name;
        this.domainId = domainId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The group or role name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The domain a role is held in; null for a group.
     */
    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    /**
     * {@code GROUP} or {@code ROLE} ({@link PrincipalCategory#getCategory()}).
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
