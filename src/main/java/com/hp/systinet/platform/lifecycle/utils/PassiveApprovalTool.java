package com.hp.systinet.platform.lifecycle.utils;

import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.approval.dao.ApprovalDao;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.auth.SecurityContextImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utility class for managing passive approvals. Tool is able to search and approve passive approval, search can be
 * restricted to approvals, which have passive approvals expired. 
 */

public class PassiveApprovalTool {

    @Autowired
    private ApprovalDao approvalDao;

    @Autowired
    protected VotingApi votingApi;

    @Autowired
    protected LifecycleDao lifecycleDao;

    protected com.hp.systinet.security.SecurityManager securityManager = SecurityManagerImpl.instance();

    /**
     * Search for all approvals with passive approval
     * 
     * @return all pending approvals with passive approval
     */
    public Set<ApprovalData> searchAllPassiveApprovals() {
        // A null deadline means passive votes are not filtered by expiry.
        return searchPassiveApprovals(null);
    }

    /**
     * Search for all approvals with expired passive approvals
     * 
     * @return all pending approvals with passive approvals expired before now
     */
    public Set<ApprovalData> searchAllExpiredPassiveApprovals() {
        // Only passive votes expiring strictly before this moment count.
        return searchPassiveApprovals(new Date());
    }

    /**
     * Searches for all approvals which have passive votes before given dead line
     * 
     * @param deadLine passive vote dead line, null for no restriction
     * @return all pending approvals with passive approval expiring before the dead line
     */
    public Set<ApprovalData> searchPassiveApprovals(Date deadLine) {
        // A set, so a request with several matching passive voters is added only once.
        Set<ApprovalData> passiveRequests = new HashSet<ApprovalData>();

        for (ApprovalData request : approvalDao.findAllPendingRequests()) {
            for (ApprovalStateDataRecord voter : request.getVoters()) {
                if (voter.isPassive()) {
                    if (deadLine == null) {
                        passiveRequests.add(request);
                    } else {
                        // An expiry exactly equal to the deadline is excluded.
                        if (voter.getPassiveExpiresOn().before(deadLine)) {
                            passiveRequests.add(request);
                        }
                    }
                }
            }
        }
        return passiveRequests;
    }

    /**
     * Approves all given approvals - uses passive approval and counts as voting, thus voter contains propoer information
     * about who voted, in case of roles and groups, it is necessary to set propoer security context. User name in
     * {@link ApprovalResponse} is set to approvers name in case of user, to admin in case of role.org unit. Admin user
     * is not associated with any units or roles, thus security context is artificially constructed for approver role and
     * org unit (taken from repository artifact domain)
     */
    public void approveExpiredPassiveApprovals(Set<ApprovalData> expiredRequests) {
        // One timestamp for the whole batch, so every voter is compared against the same instant.
        Date actualDate = new Date();

        for (ApprovalData request : expiredRequests) {
            for (ApprovalStateDataRecord voter : request.getVoters()) {
                // Expiry is checked again here because the given set may come from a search with
                // another deadline or none. Voters needing no votes are skipped.
                if (voter.isPassive() && voter.getRequiredVotes() > 0 && voter.getPassiveExpiresOn().before(actualDate)) {
                    // The request is read again for each voter instead of using the object from
                    // the set, so missing votes are counted on the stored responses.
                    ApprovalData actualRequest = lifecycleDao.getRuntimeData(request.getBaseUuid(), ApprovalData.class);
                    int requiredVotes = getRequiredVotes(actualRequest, voter);
                    // Zero or negative means enough votes exist already, and nothing is cast.
                    if (requiredVotes > 0) {
                        PrincipalCategory principalCategory = voter.getPrincipal().getPrincipalCategory();
                        SecurityContextImpl securityContext;
                        if (principalCategory.equals(PrincipalCategory.USER)) {
                            securityContext = new SecurityContextImpl(voter.getName());
                        } else if (principalCategory.equals(PrincipalCategory.ROLE)) {
                            securityContext = new SecurityContextImpl("systinet:admin");
                            String domain = actualRequest.getRepositoryService().getArtifact(actualRequest.getGovernanceRecord().getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS).get_domainId();
                            securityContext.addRole(voter.getName(), domain);

                        } else {
                            // Any principal category other than USER and ROLE is handled as a
                            // group.
                            securityContext = new SecurityContextImpl("systinet:admin");
                            securityContext.addGroup(voter.getName());
                        }

                        // security context is asociated with current thread
                        SecurityManagerImpl.instance().pushSecurityContext(securityContext);

                        // The finally pops the context pushed just above, so a failing vote does
                        // not leave it on this thread's stack for later voters.
                        try {
                            // One approving vote per missing vote. For example, a role requiring 3
                            // votes with 1 response carrying that role gets 2 votes.
                            for (int i = 0; i < requiredVotes; i++) {
                                ApprovalResponse response = new ApprovalResponse();
                                // This is the voter's own name for users and the admin name for
                                // roles and groups.
                                response.setUserName(securityContext.getName());
                                response.setResponseDescription("Automatic passive vote.");
                                response.setProcessed(new Date());
                                response.setResponse(Boolean.TRUE);

                                votingApi.vote(actualRequest, response);
                            }
                        } finally {
                            // removes security context from stack
                            SecurityManagerImpl.instance().popSecurityContext();
                        }
                    }
                }
            }
        }

    }

    /**
     * True when any response has the voter's name as user name. The match is exact and
     * case-sensitive.
     */
    private boolean checkUserAlreadyVote(ApprovalData request, ApprovalStateDataRecord voter) {
        for (ApprovalResponse approvalResponse : request.getResponses()) {
            if (approvalResponse.getUserName().equals(voter.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing votes for the voter: 0 or 1 for a user, and required minus counted for a role or
     * group. The result can be negative when more responses than required carry the role or group.
     */
    private int getRequiredVotes(ApprovalData request, ApprovalStateDataRecord voter) {
        PrincipalCategory principalCategory = voter.getPrincipal().getPrincipalCategory();
        if (principalCategory.equals(PrincipalCategory.USER)) {
            return checkUserAlreadyVote(request, voter) ? 0 : 1;
        } else if (principalCategory.equals(PrincipalCategory.ROLE)) {
            return voter.getRequiredVotes() - countRoleVotes(request, voter.getName());
        } else {
            return voter.getRequiredVotes() - countGroupVotes(request, voter.getName());
        }
    }

    /**
     * A response counts once if its group names contain the group, however it was cast.
     */
    private int countGroupVotes(ApprovalData request, String groupName) {
        int voteCount = 0;

        for (ApprovalResponse approvalResponse : request.getResponses()) {
            if (approvalResponse.getGroupNames().contains(groupName)) {
                voteCount++;
            }
        }

        return voteCount;
    }

    /**
     * A response counts once if its role names contain the role.
     */
    private int countRoleVotes(ApprovalData request, String roleName) {
        int voteCount = 0;

        for (ApprovalResponse approvalResponse : request.getResponses()) {
            if (approvalResponse.getRoleNames().contains(roleName)) {
                voteCount++;
            }
        }

        return voteCount;
    }

    /**
     * Searches and approves all expired passive approvals. Expired approvals are those, which have passive expire date
     * before actual date.
     */
    public void approveAllExpiredPassiveApprovals() {
        Set<ApprovalData> expiredApprovals = searchAllExpiredPassiveApprovals();
        // An empty search result makes no approval call.
        if (expiredApprovals.size() > 0) {
            approveExpiredPassiveApprovals(expiredApprovals);
        }
    }
}
