package com.hp.systinet.security.acl;

import com.hp.systinet.security.auth.SecurityContext;

/**
 * Builds access-filter fragments that DAOs glue into their HQL and SQL queries. A row passes when
 * the user owns the artifact (his login name, or the encoded name of one of his groups, or of a
 * role he holds in the artifact's domain) or when an ACL entry grants him the action (directly,
 * through one of his groups, or through a role he holds in the entry's domain). The administrator
 * sees every row. Values are inlined as quoted, escaped literals.
 */
public interface Authorizer {

    /**
     * HQL boolean expression, padded with spaces. The artifact's domain is found through its id.
     *
     * @param ownerProp   the artifact's owner property, e.g. {@code artifact._owner}
     * @param ownerLcProp the lower-case owner property, e.g. {@code artifact._ownerLowerCase}
     * @param idProp      the artifact's id, e.g. {@code artifact.id}
     */
    String createResourceAccessFilterInHql(SecurityContext ctx, String ownerProp, String ownerLcProp,
                                           String idProp, Action action);

    /**
     * HQL boolean expression, padded with spaces, with the artifact's domain property given.
     */
    String createResourceAccessFilterInHql(SecurityContext ctx, String ownerProp, String ownerLcProp,
                                           String idProp, String domainIdProp, Action action);

    /**
     * Native SQL over ry_resource columns: artifacts the user owns (and, with {@code includeAcl},
     * those an ACL entry lets him READ).
     *
     * @param includeAcl  also let ACL entries granting READ pass
     * @param prependAnd  return {@code ""} or {@code " AND (...)"} instead of {@code " (...) "}
     */
    String createResourceAccessByOwnerFilter(SecurityContext ctx, String ownerCol, String ownerLcCol,
                                             String idCol, boolean includeAcl, boolean prependAnd);
}
