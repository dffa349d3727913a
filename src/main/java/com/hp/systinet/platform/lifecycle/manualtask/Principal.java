package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.security.acl.PrincipalCategory;

import java.io.Serializable;

/**
 * An assignee of a manual task: a user, a group or a role, stored by category name and
 * principal name.
 */
public class Principal implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long taskId;
    private String principalCategory;
    private String principalName;

    /**
     * The assignee as a security principal.
     */
    public com.hp.systinet.security.role.Principal getPrincipal() {
        return new com.hp.systinet.security.role.Principal(PrincipalCategory.valueOf(principalCategory), principalName);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The id of the manual task datum the assignee belongs to.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * USER, GROUP or ROLE.
     */
    public String getPrincipalCategory() {
        return principalCategory;
    }

    public void setPrincipalCategory(String principalCategory) {
        this.principalCategory = principalCategory;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    /**
     * Assignees are equal when category and name are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Principal)) {
            return false;
        }
        Principal p = (Principal) o;
        return equal(principalCategory, p.getPrincipalCategory()) && equal(principalName, p.getPrincipalName());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (principalCategory == null ? 0 : principalCategory.hashCode()) * 31
                + (principalName == null ? 0 : principalName.hashCode());
    }
}
