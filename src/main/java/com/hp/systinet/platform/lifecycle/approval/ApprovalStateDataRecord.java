package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.security.role.Principal;
import com.systinet.uddi.account.config.AccountConfiguration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * A voter of an approval: a user, a group or a role, with the number of positive votes it must
 * give. A passive voter whose time runs out is taken as having voted yes.
 */
public abstract class ApprovalStateDataRecord implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final long MILLIS_IN_DAY = 24L * 60 * 60 * 1000;

    private Long id;
    private String name;
    private Integer requiredVotes;
    private Integer passiveTimeout;
    private Date passiveExpiresOn;

    /**
     * True when the voter approves passively once its timeout is over.
     */
    public boolean isPassive() {
        return passiveTimeout != null;
    }

    /**
     * Starts the passive timeout now: the voter expires the given number of days later. A voter
     * that is not passive gets no expiry.
     */
    public void createPassiveExpiresOn() {
        passiveExpiresOn = isPassive() ? new Date(System.currentTimeMillis() + passiveTimeout * MILLIS_IN_DAY) : null;
    }

    /**
     * The voter as a principal of its kind.
     */
    public Principal getPrincipal() {
        if (this instanceof ApprovalStateDataRecordGroup) {
            return Principal.getGroupPrincipal(name);
        } else if (this instanceof ApprovalStateDataRecordRole) {
            return Principal.getRolePrincipal(name);
        }
        return Principal.getUserPrincipal(name);
    }

    /**
     * True when the response counts for this voter: it is the user's own, or it was given for
     * the group or the role.
     */
    boolean isCountedBy(ApprovalResponse response) {
        if (this instanceof ApprovalStateDataRecordGroup) {
            return response.getGroupNames().contains(name);
        } else if (this instanceof ApprovalStateDataRecordRole) {
            return response.getRoleNames().contains(name);
        }
        return sameUser(name, response.getUserName());
    }

    /**
     * Compares login names, ignoring case when the accounts are configured so.
     */
    static boolean sameUser(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return AccountConfiguration.isCaseInsensitiveLoginName() ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /**
     * True when the positive responses counted for this voter reach its required votes.
     */
    public boolean isThereEnoughVotes(Collection<ApprovalResponse> responses) {
        int votes = 0;
        for (ApprovalResponse response : responses) {
            if (Boolean.TRUE.equals(response.getResponse()) && isCountedBy(response)) {
                votes++;
            }
        }
        return votes >= (requiredVotes == null ? 0 : requiredVotes.intValue());
    }

    /**
     * A copy without database identity.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ApprovalStateDataRecord copy = (ApprovalStateDataRecord) super.clone();
        copy.id = null;
        return copy;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getRequiredVotes() {
        return requiredVotes;
    }

    public void setRequiredVotes(Integer requiredVotes) {
        this.requiredVotes = requiredVotes;
    }

    /**
     * Days after which a passive voter approves; null for an active voter.
     */
    public Integer getPassiveTimeout() {
        return passiveTimeout;
    }

    public void setPassiveTimeout(Integer passiveTimeout) {
        this.passiveTimeout = passiveTimeout;
    }

    public Date getPassiveExpiresOn() {
        return passiveExpiresOn;
    }

    public void setPassiveExpiresOn(Date passiveExpiresOn) {
        this.passiveExpiresOn = passiveExpiresOn;
    }

    /**
     * Voters are equal when they are of the same kind and name.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && name != null
                && name.equals(((ApprovalStateDataRecord) o).getName());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + (name == null ? 0 : name.hashCode());
    }

    /**
     * The encoded principal, e.g. {@code group:developers}.
     */
    @Override
    public String toString() {
        return getPrincipal().toString();
    }
}
