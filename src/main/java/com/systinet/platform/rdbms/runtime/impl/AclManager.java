package com.systinet.platform.rdbms.runtime.impl;

import com.hp.systinet.security.acl.Authorizer;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.spring.BeanFactoryHelper;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.security.Permission;
import com.systinet.utils.rdbms.RdbmsCoreException;

/**
 * Access filters of the legacy search: native SQL conditions over a resource table alias, built by
 * the {@link Authorizer} bean. A row passes when the user owns it or an ACL entry lets him read it.
 */
public final class AclManager {

    private AclManager() {
    }

    /**
     * Returns the read filter over the ry_resource table of the given alias, padded with spaces.
     *
     * @throws RdbmsCoreException for a permission other than READ
     */
    public static String createResourceAccessFilter(String alias, SecurityContext securityContext, Permission permission)
            throws RepositoryException, RdbmsCoreException {
        return filter(alias, securityContext, permission);
    }

    /**
     * Returns the read filter over the revision table (ry_resource_Rev) of the given alias; its id
     * column holds the resource id, as in ry_resource.
     *
     * @throws RdbmsCoreException for a permission other than READ
     */
    public static String createResourceRevAccessFilter(String revAlias, SecurityContext securityContext,
            Permission permission) throws RepositoryException, RdbmsCoreException {
        return filter(revAlias, securityContext, permission);
    }

    private static String filter(String alias, SecurityContext securityContext, Permission permission)
            throws RdbmsCoreException {
        if (permission != Permission.READ) {
            throw new RdbmsCoreException("Only READ filters are supported, not " + permission);
        }
        return BeanFactoryHelper.getBean(Authorizer.class).createResourceAccessByOwnerFilter(securityContext,
                alias + ".m_owner", alias + ".m_ownerLowerCase", alias + ".id", true, false);
    }
}
