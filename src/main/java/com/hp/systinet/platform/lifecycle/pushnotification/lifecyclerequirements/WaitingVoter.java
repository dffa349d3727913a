package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements;

/**
 * A voter (user, group or role) whose votes are still missing.
 */
public class WaitingVoter {

    private String name;
    private Integer timeout;
    private int missingVotes;
    private boolean user;
    private boolean group;
    private boolean role;

    /** The name of the user, group or role. */
    public String getName() {
        return name;
    }

    /** Sets the name. */
    public void setName(String name) {
        this.name = name;
    }

    /** Days left until a passive approval, or null. */
    public Integer getTimeout() {
        return timeout;
    }

    /** Sets the days left until a passive approval. */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /** Number of votes still missing. */
    public int getMissingVotes() {
        return missingVotes;
    }

    /** Sets the number of votes still missing. */
    public void setMissingVotes(int missingVotes) {
        this.missingVotes = missingVotes;
    }

    /** True for a user. */
    public boolean isUser() {
        return user;
    }

    /** Sets whether it is a user. */
    public void setUser(boolean user) {
        this.user = user;
    }

    /** True for a group. */
    public boolean isGroup() {
        return group;
    }

    /** Sets whether it is a group. */
    public void setGroup(boolean group) {
        this.group = group;
    }

    /** True for a role. */
    public boolean isRole() {
        return role;
    }

    /** Sets whether it is a role. */
    public void setRole(boolean role) {
        this.role = role;
    }
}
