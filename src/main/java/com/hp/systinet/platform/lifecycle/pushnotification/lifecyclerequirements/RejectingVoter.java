package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements;

import java.util.Date;

/**
 * The voter who rejected the request: a user voting for himself, or for a group or role.
 */
public class RejectingVoter {

    private boolean user;
    private String name;
    private String userName;
    private String response;
    private Date processed;

    /** True if the user voted for himself, false if for a group or role. */
    public boolean isUser() {
        return user;
    }

    /** Sets whether the user voted for himself. */
    public void setUser(boolean user) {
        this.user = user;
    }

    /** The group or role voted for. */
    public String getName() {
        return name;
    }

    /** Sets the group or role voted for. */
    public void setName(String name) {
        this.name = name;
    }

    /** The user who rejected. */
    public String getUserName() {
        return userName;
    }

    /** Sets the user who rejected. */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The comment of the rejection. */
    public String getResponse() {
        return response;
    }

    /** Sets the comment of the rejection. */
    public void setResponse(String response) {
        this.response = response;
    }

    /** When he rejected. */
    public Date getProcessed() {
        return processed;
    }

    /** Sets when he rejected. */
    public void setProcessed(Date processed) {
        this.processed = processed;
    }
}
