package com.hp.systinet.repository.domain.service;

import com.hp.systinet.repository.domain.Domain;
import com.hp.systinet.security.acl.DefaultAce;

import java.util.List;

/**
 * Reads the domains of the repository and their default access control entries.
 */
public interface DomainService {

    /**
     * Returns the domain with the given id, null when unknown.
     */
    Domain getDomain(String domainId);

    /**
     * Returns the ancestors of the domain, nearest first, excluding the domain itself; empty for
     * the top-level domain.
     *
     * @throws org.hp.systinet.localization.LocalizedRuntimeException when the domain is unknown
     */
    Iterable<Domain> getParentDomains(String domainId);

    /**
     * Returns the default access control entries declared on the domain itself (not inherited),
     * empty when it declares none.
     *
     * @throws org.hp.systinet.localization.LocalizedRuntimeException when the domain is unknown
     */
    List<DefaultAce> getDefaultAces(String domainId);
}
