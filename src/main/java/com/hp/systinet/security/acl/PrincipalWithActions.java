package com.hp.systinet.security.acl;

import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An access control entry: a principal and the actions granted to it. A role entry also names the
 * domain in which the role must be held ({@code roleDomainId}); for users and groups it is null.
 * The action list is kept as given (callers share fixed lists).
 */
public class PrincipalWithActions {

    private String principal;
    private PrincipalCategory principalCategory;
    private String roleDomainId;
    private List<Action> actions;

    /**
     * An entry for a user or a group (no role domain).
     */
    public PrincipalWithActions(String principal, PrincipalCategory principalCategory, List<Action> actions) {
        this.principal = principal;
        this.principalCategory = principalCategory;
        this.actions = actions;
    }

    /**
     * An entry for a role held in the given domain.
     */
    public PrincipalWithActions(String roleName, String roleDomainId, List<Action> actions) {
        this(roleName, PrincipalCategory.ROLE, actions);
        this.roleDomainId = roleDomainId;
    }

    /**
     * An entry for the principal; roleDomainId is kept only when the principal is a role.
     */
    public PrincipalWithActions(Principal principal, String roleDomainId, List<Action> actions) {
        this(principal.getPrincipalName(), principal.getPrincipalCategory(), actions);
        if (PrincipalCategory.ROLE.equals(principal.getPrincipalCategory())) {
            this.roleDomainId = roleDomainId;
        }
    }

    /**
     * Same as the list constructor, with the actions given one by one.
     */
    public PrincipalWithActions(Principal principal, String roleDomainId, Action... actions) {
        this(principal, roleDomainId, Arrays.asList(actions));
    }

    /**
     * A copy with its own action list.
     */
    public PrincipalWithActions(PrincipalWithActions that) {
        this(that.principal, that.principalCategory, new ArrayList<Action>(that.actions));
        this.roleDomainId = that.roleDomainId;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public PrincipalCategory getPrincipalCategory() {
        return principalCategory;
    }

    public void setPrincipalCategory(PrincipalCategory principalCategory) {
        this.principalCategory = principalCategory;
    }

    public String getRoleDomainId() {
        return roleDomainId;
    }

    public void setRoleDomainId(String roleDomainId) {
        this.roleDomainId = roleDomainId;
    }

    public List<Action> getActions() {
        return actions;
    }

    /**
     * Equal when principal, category, role domain and actions (in order) are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrincipalWithActions)) {
            return false;
        }
        PrincipalWithActions that = (PrincipalWithActions) o;
        return principalCategory == that.principalCategory && eq(principal, that.principal)
                && eq(roleDomainId, that.roleDomainId) && eq(actions, that.actions);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {principal, principalCategory, roleDomainId, actions});
    }

    @Override
    public String toString() {
        return principalCategory + ":" + principal + (roleDomainId == null ? "" : "@" + roleDomainId) + actions;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
