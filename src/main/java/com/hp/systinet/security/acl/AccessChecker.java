package com.hp.systinet.security.acl;

import com.hp.systinet.security.auth.SecurityContext;

import java.util.Collection;
import java.util.List;

/**
 * The access rule of {@link Authorizer} in plain Java, for one artifact whose owner, domain and ACL
 * are at hand.
 */
public class AccessChecker {

    /** The role whose holders may read and write every artifact of the domain they hold it in. */
    public static final String DOMAIN_ADMINISTRATOR_ROLE = "GovernanceProcessAdministrator";

    private boolean caseInsensitiveLoginName;

    /**
     * When true, user names are compared ignoring case.
     */
    public void setCaseInsensitiveLoginName(boolean caseInsensitiveLoginName) {
        this.caseInsensitiveLoginName = caseInsensitiveLoginName;
    }

    /**
     * True if the context may perform the action on the artifact: the administrator may do
     * anything; the owner (the user, one of his groups, or a role he holds in the artifact's
     * domain) and a holder of {@link #DOMAIN_ADMINISTRATOR_ROLE} in the artifact's domain too;
     * otherwise an entry of the ACL must grant the action to the user, one of his groups, or a role
     * he holds in the entry's domain (the artifact's domain if the entry names none).
     *
     * @param ctx      the caller; null means {@link SecurityContext#current()}
     * @param owner    the artifact's owner as stored (groups and roles encoded by {@link OwnerNameCodec})
     * @param domainId the artifact's domain
     * @param acl      the artifact's ACL entries; may be null
     */
    public boolean hasAccess(SecurityContext ctx, String owner, String domainId, List<PrincipalWithActions> acl,
                             Action action) {
        if (ctx == null) {
            ctx = SecurityContext.current();
        }
        if (ctx.isAdministrator() || holdsRole(ctx, DOMAIN_ADMINISTRATOR_ROLE, domainId)) {
            return true;
        }
        if (owner != null) {
            if (owner.startsWith(OwnerNameCodec.GROUP_PREFIX)) {
                if (ctx.getGroups().contains(owner.substring(OwnerNameCodec.GROUP_PREFIX.length()))) {
                    return true;
                }
            } else if (owner.startsWith(OwnerNameCodec.ROLE_PREFIX)) {
                if (holdsRole(ctx, owner.substring(OwnerNameCodec.ROLE_PREFIX.length()), domainId)) {
                    return true;
                }
            } else if (sameUser(owner, ctx.getName())) {
                return true;
            }
        }
        if (acl != null) {
            for (PrincipalWithActions entry : acl) {
                if (entry.getActions() != null && entry.getActions().contains(action) && grantsTo(entry, ctx, domainId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean grantsTo(PrincipalWithActions entry, SecurityContext ctx, String domainId) {
        if (PrincipalCategory.USER.equals(entry.getPrincipalCategory())) {
            return sameUser(entry.getPrincipal(), ctx.getName());
        } else if (PrincipalCategory.GROUP.equals(entry.getPrincipalCategory())) {
            return ctx.getGroups().contains(entry.getPrincipal());
        } else if (PrincipalCategory.ROLE.equals(entry.getPrincipalCategory())) {
            return holdsRole(ctx, entry.getPrincipal(), entry.getRoleDomainId() != null ? entry.getRoleDomainId() : domainId);
        }
        return false;
    }

    private static boolean holdsRole(SecurityContext ctx, String role, String domainId) {
        Collection<String> roles = ctx.getAllRoles().get(domainId);
        return roles != null && roles.contains(role);
    }

    private boolean sameUser(String a, String b) {
        return a != null && b != null && (caseInsensitiveLoginName ? a.equalsIgnoreCase(b) : a.equals(b));
    }
}
