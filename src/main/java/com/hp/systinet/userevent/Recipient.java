/*
 * Identifies who sees a user event by name, principal type and domain id. Equality and hash code
 * cover all three fields, so a recipient added twice to an event's recipient set is kept once.
 */
package com.hp.systinet.userevent;

import org.apache.commons.lang.ObjectUtils;

/**
 * Who sees a user event: a user or group (in the top-level domain) or a role in a domain.
 */
public class Recipient {

    private String name;
    private PrincipalType principalType;
    private String domainId;

    /**
     * For Hibernate.
     */
    protected Recipient() {
    }

    public Recipient(String name, PrincipalType principalType, String domainId) {
        this.name = name;
        this.principalType = principalType;
        this.domainId = domainId;
    }

    public String getName() {
        return name;
    }

    public PrincipalType getPrincipalType() {
        return principalType;
    }

    public String getDomainId() {
        return domainId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Recipient)) {
            return false;
        }
        Recipient other = (Recipient) o;
        // Names and domain ids may be null, and two nulls count as equal; the principal type is
        // compared by identity.
        return ObjectUtils.equals(name, other.name) && principalType == other.principalType
                && ObjectUtils.equals(domainId, other.domainId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal recipients share a hash code.
        return (ObjectUtils.hashCode(name) * 31 + ObjectUtils.hashCode(principalType)) * 31 + ObjectUtils.hashCode(domainId);
    }

    @Override
    public String toString() {
        return principalType + ":" + name + "@" + domainId;
    }
}
