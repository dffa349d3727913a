package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleDomainServices;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The approval of one artifact in one promotion: the voters, copied from the stage's approval
 * when the promotion started, and the votes given so far. The promotion may finish once every
 * voter has its required positive votes; one negative vote fails it.
 */
public class ApprovalData extends RuntimeData {

    private static final long serialVersionUID = 1L;

    private Set<ApprovalStateDataRecord> voters = new HashSet<ApprovalStateDataRecord>();
    private Set<ApprovalResponse> responses = new HashSet<ApprovalResponse>();

    /**
     * A new approval is pending (both flags false) unless no votes are needed.
     */
    public void nextStageSelected() {
        Boolean granted = updateCanTransfer();
        setCanPromote(granted);
        setCanStartPromotion(granted);
    }

    /**
     * Takes over the voters of the changed stage approval; passive timeouts start anew.
     */
    public void update(StateDefinitionData definition) {
        super.update(definition);
        voters.clear();
        voters.addAll(cloneVoters(((ApprovalStateData) definition).getVoters()));
        for (ApprovalStateDataRecord voter : voters) {
            voter.createPassiveExpiresOn();
        }
    }

    /**
     * The copy has copies of the voters and no votes.
     */
    protected RuntimeData copy() {
        ApprovalData copy = (ApprovalData) super.copy();
        copy.voters = cloneVoters(voters);
        copy.responses = new HashSet<ApprovalResponse>();
        return copy;
    }

    static Set<ApprovalStateDataRecord> cloneVoters(Set<ApprovalStateDataRecord> voters) {
        Set<ApprovalStateDataRecord> copies = new HashSet<ApprovalStateDataRecord>();
        try {
            for (ApprovalStateDataRecord voter : voters) {
                copies.add((ApprovalStateDataRecord) voter.clone());
            }
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copies;
    }

    /**
     * True when the approval has failed: a negative vote was given.
     */
    public boolean checkFailed() {
        for (ApprovalResponse response : responses) {
            if (Boolean.FALSE.equals(response.getResponse())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the current user may vote: the approval belongs to the running promotion of its
     * record, and the user is a voter, a member of a voter group or holds a voter role in the
     * artifact's domain.
     */
    public boolean canUserVote() {
        GovernanceRecord record = getGovernanceRecord();
        if (record == null || !record.getInTransition() || getPromotionUuid() == null
                || !getPromotionUuid().equals(record.getPromotionUuid())) {
            return false;
        }
        SecurityContext ctx = SecurityContext.current();
        Collection<String> roles = currentRoles(ctx);
        for (ApprovalStateDataRecord voter : voters) {
            if (voter instanceof ApprovalStateDataRecordGroup ? ctx.getGroups().contains(voter.getName())
                    : voter instanceof ApprovalStateDataRecordRole ? roles.contains(voter.getName())
                    : ApprovalStateDataRecord.sameUser(voter.getName(), ctx.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Completes the response with the groups and roles of the current user it may count for, and
     * tells whether it counts: it must be the current user's, count for a voter still short of
     * votes, and the user must not have voted yet. The administrator may vote repeatedly, as
     * passive approval votes in his name for groups and roles.
     */
    public boolean checkApprover(ApprovalResponse response) {
        SecurityContext ctx = SecurityContext.current();
        if (!ApprovalStateDataRecord.sameUser(response.getUserName(), ctx.getName())) {
            return false;
        }
        limitToContext(response.getGroupNames(), ctx.getGroups());
        limitToContext(response.getRoleNames(), currentRoles(ctx));
        if (!ctx.isAdministrator()) {
            for (ApprovalResponse given : responses) {
                if (ApprovalStateDataRecord.sameUser(given.getUserName(), response.getUserName())) {
                    return false;
                }
            }
        }
        for (ApprovalStateDataRecord voter : voters) {
            if (voter.isCountedBy(response) && !voter.isThereEnoughVotes(responses)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names given by the caller are kept only when the user has them; none given means all.
     */
    private static void limitToContext(Set<String> names, Collection<String> userNames) {
        if (names.isEmpty()) {
            names.addAll(userNames);
        } else {
            names.retainAll(userNames);
        }
    }

    /**
     * The roles the current user holds in the artifact's domain.
     */
    private Collection<String> currentRoles(SecurityContext ctx) {
        ArtifactBase artifact = getRepositoryService().getArtifact(getGovernanceRecord().getArtifactUuid(),
                ArtifactPartSelector.NO_PROPERTIES);
        Collection<String> roles = artifact == null ? null : ctx.getAllRoles().get(artifact.get_domainId());
        return roles == null ? Collections.<String>emptySet() : roles;
    }

    /**
     * True when every voter has its required positive votes.
     */
    public Boolean updateCanTransfer() {
        for (ApprovalStateDataRecord voter : voters) {
            if (!voter.isThereEnoughVotes(responses)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * The votes of each group voter.
     */
    public Set<GroupVotingStatus> getGroupsStatus() {
        Set<GroupVotingStatus> result = new HashSet<GroupVotingStatus>();
        for (ApprovalStateDataRecord voter : voters) {
            if (voter instanceof ApprovalStateDataRecordGroup) {
                result.add(new GroupVotingStatus(voter, countedResponses(voter), voter.isThereEnoughVotes(responses)));
            }
        }
        return result;
    }

    /**
     * The votes of each role voter.
     */
    public Set<RoleVotingStatus> getRolesStatus() {
        Set<RoleVotingStatus> result = new HashSet<RoleVotingStatus>();
        for (ApprovalStateDataRecord voter : voters) {
            if (voter instanceof ApprovalStateDataRecordRole) {
                result.add(new RoleVotingStatus(voter, countedResponses(voter), voter.isThereEnoughVotes(responses)));
            }
        }
        return result;
    }

    /**
     * The vote of each user voter.
     */
    public Set<UserVotingStatus> getUsersStatus() {
        Set<UserVotingStatus> result = new HashSet<UserVotingStatus>();
        for (ApprovalStateDataRecord voter : voters) {
            if (voter instanceof ApprovalStateDataRecordUser) {
                Set<ApprovalResponse> counted = countedResponses(voter);
                result.add(new UserVotingStatus(voter, counted.isEmpty() ? null : counted.iterator().next()));
            }
        }
        return result;
    }

    private Set<ApprovalResponse> countedResponses(ApprovalStateDataRecord voter) {
        Set<ApprovalResponse> counted = new HashSet<ApprovalResponse>();
        for (ApprovalResponse response : responses) {
            if (voter.isCountedBy(response)) {
                counted.add(response);
            }
        }
        return counted;
    }

    /**
     * The repository service of the running application.
     */
    public RepositoryService getRepositoryService() {
        return LifecycleDomainServices.get().getRepositoryService();
    }

    /**
     * The voters (mutable).
     */
    public Set<ApprovalStateDataRecord> getVoters() {
        return voters;
    }

    public void setVoters(Set<ApprovalStateDataRecord> voters) {
        this.voters = voters;
    }

    /**
     * The votes given (mutable).
     */
    public Set<ApprovalResponse> getResponses() {
        return responses;
    }

    public void setResponses(Set<ApprovalResponse> responses) {
        this.responses = responses;
    }
}
