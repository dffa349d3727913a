package com.hp.systinet.security.acl;

import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The {@link Authorizer} over the repository's owner columns and the ACL storage ({@code daoAcl}
 * entity on table {@code ry_acl}). The same rule in plain Java is {@link AccessChecker}.
 */
public class AuthorizerImpl implements Authorizer {

    /** Names in HQL: ACL entity, resource entity, resource domain property. */
    private static final String[] HQL = {"daoAcl", "artifactBase", "_domainId"};

    /** Names in SQL: ACL table, resource table, resource domain column. */
    private static final String[] SQL = {"ry_acl", "ry_resource", "m_domainId"};

    private boolean caseInsensitiveLoginName;

    /**
     * When true, user names are compared in lower case (against the lower-case owner column).
     */
    public void setCaseInsensitiveLoginName(boolean caseInsensitiveLoginName) {
        this.caseInsensitiveLoginName = caseInsensitiveLoginName;
    }

    public String createResourceAccessFilterInHql(SecurityContext ctx, String ownerProp, String ownerLcProp,
                                                  String idProp, Action action) {
        return " " + filter(ctx, ownerProp, ownerLcProp, idProp, null, action, true, HQL) + " ";
    }

    public String createResourceAccessFilterInHql(SecurityContext ctx, String ownerProp, String ownerLcProp,
                                                  String idProp, String domainIdProp, Action action) {
        return " " + filter(ctx, ownerProp, ownerLcProp, idProp, domainIdProp, action, true, HQL) + " ";
    }

    public String createResourceAccessByOwnerFilter(SecurityContext ctx, String ownerCol, String ownerLcCol,
                                                    String idCol, boolean includeAcl, boolean prependAnd) {
        if (prependAnd) {
            return ctx.isAdministrator() ? "" : " AND " + filter(ctx, ownerCol, ownerLcCol, idCol, null, Action.READ, includeAcl, SQL) + " ";
        }
        return " " + filter(ctx, ownerCol, ownerLcCol, idCol, null, Action.READ, includeAcl, SQL) + " ";
    }

    /**
     * The parenthesised condition: (1=1) for the administrator, (1=0) when nothing can match.
     */
    private String filter(SecurityContext ctx, String owner, String ownerLc, String id, String domain,
                          Action action, boolean includeAcl, String[] names) {
        if (ctx.isAdministrator()) {
            return "(1=1)";
        }
        List<String> or = new ArrayList<String>();
        String name = ctx.getName();
        if (name != null) {
            or.add(caseInsensitiveLoginName ? ownerLc + " = " + quote(name.toLowerCase()) : owner + " = " + quote(name));
        }
        if (!ctx.getGroups().isEmpty()) {
            or.add(owner + " IN " + list(ctx.getGroups(), OwnerNameCodec.GROUP_PREFIX));
        }
        for (Map.Entry<String, Collection<String>> e : ctx.getAllRoles().entrySet()) {
            if (e.getValue().contains(AccessChecker.DOMAIN_ADMINISTRATOR_ROLE)) {
                or.add(inDomain(e.getKey(), id, domain, names));
            }
            if (!e.getValue().isEmpty()) {
                or.add("(" + owner + " IN " + list(e.getValue(), OwnerNameCodec.ROLE_PREFIX) + " AND "
                        + inDomain(e.getKey(), id, domain, names) + ")");
            }
        }
        if (includeAcl && !or.isEmpty()) {
            or.add("EXISTS (SELECT secAcl.id FROM " + names[0] + " secAcl WHERE secAcl.resourceId = " + id
                    + " AND secAcl." + (Action.WRITE.equals(action) ? "canWrite" : "canRead") + " = 1 AND "
                    + aclPrincipals(ctx, id, domain, names) + ")");
        }
        return or.isEmpty() ? "(1=0)" : "(" + join(or) + ")";
    }

    /**
     * Matches an ACL entry (alias secAcl) naming the user, one of his groups, or a role he holds in
     * the entry's domain (an entry without a domain means the artifact's domain).
     */
    private String aclPrincipals(SecurityContext ctx, String id, String domain, String[] names) {
        List<String> or = new ArrayList<String>();
        String name = ctx.getName();
        if (name != null) {
            or.add("(secAcl.principalCategory = '" + PrincipalCategory.USER + "' AND "
                    + (caseInsensitiveLoginName ? "lower(secAcl.principalName) = " + quote(name.toLowerCase())
                                                : "secAcl.principalName = " + quote(name)) + ")");
        }
        if (!ctx.getGroups().isEmpty()) {
            or.add("(secAcl.principalCategory = '" + PrincipalCategory.GROUP + "' AND secAcl.principalName IN "
                    + list(ctx.getGroups(), "") + ")");
        }
        for (Map.Entry<String, Collection<String>> e : ctx.getAllRoles().entrySet()) {
            if (!e.getValue().isEmpty()) {
                or.add("(secAcl.principalCategory = '" + PrincipalCategory.ROLE + "' AND secAcl.principalName IN "
                        + list(e.getValue(), "") + " AND (secAcl.roleDomainId = " + quote(e.getKey())
                        + " OR secAcl.roleDomainId IS NULL AND " + inDomain(e.getKey(), id, domain, names) + "))");
            }
        }
        return "(" + join(or) + ")";
    }

    /**
     * The artifact is in the domain: through the domain property, or through the id.
     */
    private static String inDomain(String domainId, String id, String domain, String[] names) {
        if (domain != null) {
            return domain + " = " + quote(domainId);
        }
        return id + " IN (SELECT secRes.id FROM " + names[1] + " secRes WHERE secRes." + names[2] + " = " + quote(domainId) + ")";
    }

    /**
     * A quoted string literal with quotes doubled; NULL for null.
     */
    private static String quote(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    private static String list(Collection<String> values, String prefix) {
        StringBuilder sb = new StringBuilder("(");
        for (Iterator<String> it = values.iterator(); it.hasNext();) {
            sb.append(quote(prefix + it.next())).append(it.hasNext() ? ", " : ")");
        }
        return sb.toString();
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() == 0 ? "" : " OR ").append(part);
        }
        return sb.toString();
    }
}
