package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.security.role.Principal;

import java.util.Set;

/**
 * Reads and writes who is responsible for a stage of a process: the owner and the principals with
 * access the stage gives its artifacts (kept as change-owner and change-ACL automatic actions),
 * the voters of its approval, and when the artifacts are shared.
 */
public interface ResponsibilityApi {

    /**
     * The owner the stage gives its artifacts on entry, or null.
     */
    public Principal getPrincipalOwner(GovernanceState governanceState);

    /**
     * Sets the owner the stage gives its artifacts on entry; null removes it.
     */
    public void setPrincipalOwner(Principal owner, GovernanceState governanceState);

    /**
     * The principals the stage gives read access.
     */
    public Set<Principal> getPrincipalsWithReadOnlyAccess(GovernanceState governanceState);

    /**
     * Sets the principals the stage gives read access.
     */
    public void setPrincipalsWithReadOnlyAccess(Set<Principal> principals, GovernanceState governanceState);

    /**
     * The principals the stage gives read and write access.
     */
    public Set<Principal> getPrincipalsWithReadWriteAccess(GovernanceState governanceState);

    /**
     * Sets the principals the stage gives read and write access.
     */
    public void setPrincipalsWithReadWriteAccess(Set<Principal> principals, GovernanceState governanceState);

    /**
     * The voters of the stage's approval; empty when it has none.
     */
    public Set<ApprovalStateDataRecord> getVoters(GovernanceState governanceState);

    /**
     * Sets (copies of) the voters of the stage's approval and the required votes, and gives them
     * read access.
     */
    public void setVoters(Set<ApprovalStateDataRecord> voters, GovernanceState governanceState);

    /**
     * When the stage shares its artifacts (ENTERING_STAGE or POST_PROMOTION_SUCCEEDED), or null.
     */
    public AutomaticActionEvent getShare(GovernanceState governanceState);

    /**
     * Sets when the stage shares its artifacts (ENTERING_STAGE, POST_PROMOTION_SUCCEEDED or null
     * for never).
     */
    public void setShare(AutomaticActionEvent when, GovernanceState governanceState);
}
