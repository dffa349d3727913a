package com.hp.systinet.platform.lifecycle.approval;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * One vote on an approval: who voted, yes or no, with which comment and when. The group and role
 * names are those the vote counts for.
 */
public class ApprovalResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String userName;
    private Boolean response;
    private String responseDescription;
    private Date processed;
    private Set<String> groupNames = new HashSet<String>();
    private Set<String> roleNames = new HashSet<String>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * True for a positive vote, false for a negative one.
     */
    public Boolean getResponse() {
        return response;
    }

    public void setResponse(Boolean response) {
        this.response = response;
    }

    public String getResponseDescription() {
        return responseDescription;
    }

    public void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    public Date getProcessed() {
        return processed;
    }

    public void setProcessed(Date processed) {
        this.processed = processed;
    }

    /**
     * The voter groups the vote counts for (mutable).
     */
    public Set<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }

    /**
     * The voter roles the vote counts for (mutable).
     */
    public Set<String> getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(Set<String> roleNames) {
        this.roleNames = roleNames;
    }
}
