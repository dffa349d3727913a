/*
 * Collects what still blocks a governed artifact from promotion, for use in push notifications:
 * failed policy validations, open manual tasks or the first rejected approval, and the status of
 * voters. getScLifecycleRequirements takes the artifact and a lifecycle date from the message
 * context and loads the governance record snapshot for that date. It also loads a lifecycle
 * detail, which is fetched without the date, and getLifecycleRequirements fills a
 * LifecycleRequirements from both. A non-null promotion uuid on the snapshot decides between
 * promotion-based and state-based lookups. The voter methods share one waiting-voter list and one
 * RejectingVoter, and every list handed out is sorted by name with a case-insensitive localized
 * collator.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements;

import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.GroupVotingStatus;
import com.hp.systinet.platform.lifecycle.approval.RoleVotingStatus;
import com.hp.systinet.platform.lifecycle.approval.UserVotingStatus;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.pushnotification.AbstractLifecyclePropertyResolver;
import com.hp.systinet.platform.lifecycle.snapshot.SnapshotApi;
import com.hp.systinet.platform.lifecycle.snapshot.domain.GovernanceRecordSnapshot;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.validation.ValidationPrivateApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.platform.notification.NotificationHelper;
import com.hp.systinet.platform.util.CaseInsensitiveLocalizedComparator;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.role.Principal;
import com.hp.systinet.security.role.Role;
import com.hp.systinet.security.role.RoleDefinitionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves requirements on the governed artifact for promotion to the next state.
 */
public class LifecycleRequirementsPropertyResolver extends AbstractLifecyclePropertyResolver {


    /**
     * 86,400,000 ms; the product is computed in int, which it fits, and is then widened to long.
     */
    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private GovernanceApi governanceApi;

    @Autowired
    private ApprovalApi approvalApi;

    @Autowired
    private NotificationHelper notificationHelper;

    @Autowired
    private ManualTaskApi manualTaskApi;

    @Autowired
    private ValidationPrivateApi validationPrivateApi;

    @Autowired
    private SnapshotApi snapshotApi;

    @Autowired
    private RoleDefinitionManager roleDefinitionManager;

    /**
     * Only artifacts that have a governance record are handled by this resolver.
     */
    public boolean accept(ArtifactBase data) {
        return lifecycleCommonPrivateApi.isArtifactGoverned(data.get_uuid());
    }

    /**
     * Returns null when the context carries no lifecycle date or no snapshot exists for that date.
     * The governance record and lifecycle detail are loaded before the date is checked.
     */
    public Object getScLifecycleRequirements(MessageContext messageContext) {
        ArtifactBase artifact = (ArtifactBase) messageContext.getDataObject();

        Date date = getLifecycleDateFromMessageContext(messageContext);

        GovernanceRecord record = governanceApi.getGovernanceRecord(artifact.get_uuid());
        LifecycleDetail lifecycleDetail = governanceApi.getLifecycleDetail(artifact.get_uuid());
        if (date != null) {
            // The snapshot is keyed by the record's artifact uuid, not directly by the artifact
            // from the context.
            GovernanceRecordSnapshot snapshot = snapshotApi.getGovernanceRecordSnapshot(record.getArtifactUuid(), date);
            if (snapshot != null) {
                return getLifecycleRequirements(snapshot, lifecycleDetail);
            }
        }

        return null;
    }

    /**
     * Failures come from the snapshot, while the totals and voter data come from the lifecycle
     * detail. Tasks are reported only when no promotion is in progress; during a promotion the
     * first rejected approval is reported instead.
     */
    private LifecycleRequirements getLifecycleRequirements(GovernanceRecordSnapshot snapshot, LifecycleDetail lifecycleDetail) {
        LifecycleRequirements requirements = new LifecycleRequirements();
        if (log.isDebugEnabled()) {
            log.debug("Resolving lifecycle requirements for artifact " + snapshot.getArtifactUuid() + ".");
        }

        findFailedValidations(snapshot, requirements);
        if (lifecycleDetail != null && lifecycleDetail.getPolicyRuntimeData() != null) {
            requirements.setValidationsTotal(lifecycleDetail.getPolicyRuntimeData().size());
        }
        if (snapshot.getPromotionUuid() == null) {
            findOpenTasks(requirements, snapshot.getArtifactUuid(), snapshot.getState());
            if (lifecycleDetail != null && lifecycleDetail.getTaskRuntimeData() != null) {
                requirements.setTasksTotal(lifecycleDetail.getTaskRuntimeData().size());
            }
        } else {
            findRejectedApprovals(requirements, snapshot.getArtifactUuid(), snapshot.getPromotionUuid());
        }

        setVoters(lifecycleDetail, requirements);

        if (log.isDebugEnabled()) {
            log.debug("Resolved lifecycle requirements: " + requirements.getTasks().size() + " non-approved tasks and " + requirements.getValidations().size() + " policies.");
        }
        return requirements;
    }

    /**
     * A null lifecycle detail or null approver data leaves every voter field of the requirements
     * unset rather than empty. Users, groups and roles are processed in that order into the same
     * RejectingVoter, so a rejection found later overwrites an earlier one. Waiting voters are
     * sorted once, after all three kinds have been added.
     */
    private void setVoters(LifecycleDetail lifecycleDetail, LifecycleRequirements requirements) {
        if (lifecycleDetail == null) {
            return;
        }
        ApprovalData runtimeData = lifecycleDetail.getApproverRuntimeData();

        if (runtimeData != null) {
            ArrayList<WaitingVoter> waitingVoters = new ArrayList<WaitingVoter>();
            RejectingVoter rejectingVoter = new RejectingVoter();
            setUserVoters(requirements, runtimeData, waitingVoters, rejectingVoter);
            setGroupVoters(requirements, runtimeData, waitingVoters, rejectingVoter);
            setRoleVoters(requirements, runtimeData, waitingVoters, rejectingVoter);
            Collections.sort(waitingVoters, WaitingVoterComparator.INSTANCE);
            requirements.setWaitingVoters(waitingVoters);
            requirements.setRejectingVoter(rejectingVoter);
        }
    }

    /**
     * Each role with at least one response becomes an entry named by the role's display name,
     * falling back to the schema name when the role is not found. A role whose approval is not yet
     * granted also becomes a waiting voter, even when it has no responses.
     */
    private void setRoleVoters(LifecycleRequirements requirements, ApprovalData runtimeData, ArrayList<WaitingVoter> waitingVoters, RejectingVoter rejectingVoter) {
        Set<RoleVotingStatus> allRoleVoters = runtimeData.getRolesStatus();
        if (allRoleVoters != null && !allRoleVoters.isEmpty()) {
            ArrayList<MultiVoterEntry> multiVoterList = new ArrayList<MultiVoterEntry>();
            for (RoleVotingStatus roleVotingStatus : allRoleVoters) {
                Set<ApprovalResponse> responses = roleVotingStatus.getVotes();

                if (responses != null && responses.size() > 0) {
                    MultiVoterEntry multiVoter = new MultiVoterEntry();
                    String name = roleVotingStatus.getVotingSchema().getName();

                    Role role = roleDefinitionManager.findRole(name);
                    String displayName = role != null ? role.getName() : name;
                    multiVoter.setName(displayName);
                    setMultiVoters(multiVoterList, responses, multiVoter, rejectingVoter);
                }

                if (!roleVotingStatus.getApprovalGranted()) {
                    // The vote count is the size of the response set, including responses that are
                    // still unset. For example, 3 required votes and 1 response give 2 missing
                    // votes.
                    setWaitingVoter(waitingVoters, roleVotingStatus.getVotingSchema(), responses != null ? responses.size() : 0);
                }
            }
            Collections.sort(multiVoterList, MultiVoterEntryComparator.INSTANCE);
            requirements.setRoleVotersEntries(multiVoterList);
        } else {
            requirements.setRoleVotersEntries(Collections.<MultiVoterEntry>emptyList());
        }
    }

    /**
     * Works like the role handling, except the entry name is taken directly from the voting
     * schema.
     */
    private void setGroupVoters(LifecycleRequirements requirements, ApprovalData runtimeData, ArrayList<WaitingVoter> waitingVoters, RejectingVoter rejectingVoter) {
        Set<GroupVotingStatus> allGroupVoters = runtimeData.getGroupsStatus();
        if (allGroupVoters != null && !allGroupVoters.isEmpty()) {
            ArrayList<MultiVoterEntry> multiVoterList = new ArrayList<MultiVoterEntry>();
            for (GroupVotingStatus groupVotingStatus : allGroupVoters) {
                Set<ApprovalResponse> responses = groupVotingStatus.getVotes();

                if (responses != null && responses.size() > 0) {
                    MultiVoterEntry multiVoter = new MultiVoterEntry();
                    multiVoter.setName(groupVotingStatus.getVotingSchema().getName());
                    setMultiVoters(multiVoterList, responses, multiVoter, rejectingVoter);
                }

                if (!groupVotingStatus.getApprovalGranted()) {
                    setWaitingVoter(waitingVoters, groupVotingStatus.getVotingSchema(), responses != null ? responses.size() : 0);
                }
            }
            Collections.sort(multiVoterList, MultiVoterEntryComparator.INSTANCE);
            requirements.setGroupVotersEntries(multiVoterList);
        } else {
            requirements.setGroupVotersEntries(Collections.<MultiVoterEntry>emptyList());
        }
    }

    /**
     * Each user with a vote object goes through setVoterEntry. A user with no vote object becomes
     * a waiting voter with zero votes. A user whose vote object holds no answer yet is neither
     * listed nor counted as waiting.
     */
    private void setUserVoters(LifecycleRequirements requirements, ApprovalData runtimeData, ArrayList<WaitingVoter> waitingVoters, RejectingVoter rejectingVoter) {
        Set<UserVotingStatus> allUserVoters = runtimeData.getUsersStatus();
        if (allUserVoters != null && !allUserVoters.isEmpty()) {
            ArrayList<VoterEntry> usersList = new ArrayList<VoterEntry>();
            for (UserVotingStatus userVotingStatus : allUserVoters) {
                ApprovalResponse response = userVotingStatus.getVote();
                if (response != null) {
                    boolean reject = setVoterEntry(usersList, response, rejectingVoter);

                    if (reject) {
                        // Marks the rejection as coming from an individual user rather than from a
                        // group or role.
                        rejectingVoter.setUser(true);
                    }
                } else {
                    setWaitingVoter(waitingVoters, userVotingStatus.getVotingSchema(), 0);
                }
            }
            Collections.sort(usersList, VoterEntryComparator.INSTANCE);
            requirements.setUserVotersEntries(usersList);
        } else {
            requirements.setUserVotersEntries(Collections.<VoterEntry>emptyList());
        }
    }

    /**
     * Builds the sorted list of positive voters within one group or role. A rejection marks the
     * rejecting voter as non-user and names it after the group or role. The entry is added even
     * when every response was a rejection or still unset, leaving it with an empty list.
     */
    private void setMultiVoters(ArrayList<MultiVoterEntry> multiVoterList, Set<ApprovalResponse> responses, MultiVoterEntry multiVoter, RejectingVoter rejectingVoter) {
        ArrayList<VoterEntry> usersList = new ArrayList<VoterEntry>();
        for (ApprovalResponse response : responses) {
            boolean reject = setVoterEntry(usersList, response, rejectingVoter);

            if (reject) {
                rejectingVoter.setUser(false);
                rejectingVoter.setName(multiVoter.getName());
            }
        }
        Collections.sort(usersList, VoterEntryComparator.INSTANCE);
        multiVoter.setUserVotersEntries(usersList);
        multiVoterList.add(multiVoter);
    }

    /**
     * Returns true for a rejection, and then adds no entry. A response still unset adds nothing
     * and is no rejection. A null description becomes "". The processed value is copied as given.
     */
    private boolean setVoterEntry(ArrayList<VoterEntry> usersList, ApprovalResponse response, RejectingVoter rejectingVoter) {
        Boolean positiveResponse = response.getResponse();
        if (positiveResponse == null) {
            return false;
        }

        String responseDescription = response.getResponseDescription();
        if (responseDescription == null) {
            responseDescription = "";
        }

        // Unboxing is safe here because null was returned above.
        if (positiveResponse) {
            VoterEntry voterEntry = new VoterEntry();
            voterEntry.setName(response.getUserName());
            voterEntry.setResponse(responseDescription);
            voterEntry.setProcessed(response.getProcessed());
            usersList.add(voterEntry);
            return false;
        } else {
            // The shared RejectingVoter is overwritten, so it holds the last rejection processed
            // across users, groups and roles.
            rejectingVoter.setUserName(response.getUserName());
            rejectingVoter.setResponse(responseDescription);
            rejectingVoter.setProcessed(response.getProcessed());
            return true;
        }
    }

    /**
     * The timeout is the number of whole days left until the passive expiry, or null. Missing
     * votes are the required votes minus the votes given. For example, 2 required votes and 0
     * given leave 2 missing.
     */
    private void setWaitingVoter(ArrayList<WaitingVoter> waitingVoters, ApprovalStateDataRecord stateData, int votes) {
        WaitingVoter waitingVoter = new WaitingVoter();
        waitingVoter.setTimeout(computeDaysLeft(stateData.getPassiveExpiresOn()));
        waitingVoter.setMissingVotes(stateData.getRequiredVotes() - votes);
        Principal principal = stateData.getPrincipal();
        PrincipalCategory category = principal.getPrincipalCategory();
        String principalName = principal.getPrincipalName();

        // A principal category other than user, group or role leaves the flags and name unset, but
        // the voter is still added below.
        if (PrincipalCategory.USER.equals(category)) {
            waitingVoter.setUser(true);
            waitingVoter.setName(principalName);
        } else if (PrincipalCategory.GROUP.equals(category)) {
            waitingVoter.setGroup(true);
            waitingVoter.setName(principalName);
        } else if (PrincipalCategory.ROLE.equals(category)) {
            waitingVoter.setRole(true);
            // A role's display name is preferred, with the principal name as fallback when no role
            // is found.
            Role role = roleDefinitionManager.findRole(principalName);
            waitingVoter.setName(role != null ? role.getName() : principalName);
        }

        waitingVoters.add(waitingVoter);
    }

    private void findFailedValidations(GovernanceRecordSnapshot snapshot, LifecycleRequirements requirements) {
        List<ValidationRuntimeData> validationRuntimeData = new ArrayList<ValidationRuntimeData>();
        // During a promotion, failures are looked up by promotion uuid; otherwise they are looked
        // up by the artifact's current state.
        if (snapshot.getPromotionUuid() != null) {
            validationRuntimeData.addAll(validationPrivateApi.getFailedValidations(snapshot.getArtifactUuid(), snapshot.getPromotionUuid()));
        } else {
            validationRuntimeData.addAll(validationPrivateApi.getFailedValidations(snapshot.getArtifactUuid(), snapshot.getState()));
        }
        resolveValidations(requirements, validationRuntimeData);
    }


    private void resolveValidations(LifecycleRequirements requirements, List<ValidationRuntimeData> validationRuntimeData) {
        List<ValidationRuntimeData> validationRequirements = new ArrayList<ValidationRuntimeData>();
        // Policy names are resolved before copying and sorting, because the sort keys on policy
        // name.
        validationPrivateApi.resolvePolicyNames(validationRuntimeData);
        validationRequirements.addAll(validationRuntimeData);
        Collections.sort(validationRequirements, PolicyNameComparator.INSTANCE);
        requirements.setValidations(validationRequirements);
    }


    private void findOpenTasks(LifecycleRequirements requirements, Uuid artifactUuid, Category state) {
        List<ManualTaskData> taskRequirements = manualTaskApi.findNonApprovedTrackedManualTasks(artifactUuid, state);
        // Sorts the list returned by the task API in place, then stores that same list.
        Collections.sort(taskRequirements, TaskNameComparator.INSTANCE);
        requirements.setTasks(taskRequirements);
    }

    /**
     * Stores the first negative response found, in iteration order, and stops. Responses that are
     * still unset are skipped. If no rejection is found, the approval stays unset.
     */
    private void findRejectedApprovals(LifecycleRequirements requirements, Uuid artifactUuid, Uuid promotionUuid) {
        List<ApprovalData> approvalData = approvalApi.getApprovalData(artifactUuid, promotionUuid, ApprovalData.class);

        for (ApprovalData data : approvalData) {
            for (ApprovalResponse response : data.getResponses()) {
                if (response.getResponse() != null && !response.getResponse()) {
                    requirements.setApproval(response);
                    return;
                }
            }
        }
    }

    /**
     * Builds the link to the stage detail view of the artifact taken from the context.
     */
    public String getScLifecycleStageDetailViewUrl(MessageContext messageContext) {
        ArtifactBase artifact = (ArtifactBase) messageContext.getDataObject();
        return notificationHelper.getUrlForViewStageDetail(artifact.get_uuid());
    }

    /**
     * Each comparator orders by name using the collator inherited from its base class and is used
     * through a single shared instance.
     */
    private static final class PolicyNameComparator extends CaseInsensitiveLocalizedComparator<ValidationRuntimeData> {

        public int compare(ValidationRuntimeData o1, ValidationRuntimeData o2) {
            return collator.compare(o1.getPolicyName(), o2.getPolicyName());
        }

        private static final PolicyNameComparator INSTANCE = new PolicyNameComparator();
    }

    private static final class TaskNameComparator extends CaseInsensitiveLocalizedComparator<ManualTaskData> {

        public int compare(ManualTaskData o1, ManualTaskData o2) {
            return collator.compare(o1.getName(), o2.getName());
        }

        private static final TaskNameComparator INSTANCE = new TaskNameComparator();
    }
    private static final class VoterEntryComparator extends CaseInsensitiveLocalizedComparator<VoterEntry> {

        public int compare(VoterEntry o1, VoterEntry o2) {
            return collator.compare(o1.getName(), o2.getName());
        }

        private static final VoterEntryComparator INSTANCE = new VoterEntryComparator();
    }
    private static final class MultiVoterEntryComparator extends CaseInsensitiveLocalizedComparator<MultiVoterEntry> {

        public int compare(MultiVoterEntry o1, MultiVoterEntry o2) {
            return collator.compare(o1.getName(), o2.getName());
        }

        private static final MultiVoterEntryComparator INSTANCE = new MultiVoterEntryComparator();
    }
    private static final class WaitingVoterComparator extends CaseInsensitiveLocalizedComparator<WaitingVoter> {

        public int compare(WaitingVoter o1, WaitingVoter o2) {
            return collator.compare(o1.getName(), o2.getName());
        }

        private static final WaitingVoterComparator INSTANCE = new WaitingVoterComparator();
    }

    /**
     * Returns null when there is no expiry date or when it has already passed. Otherwise the
     * remaining time is divided by one day and rounded. For example, 36 hours left gives 1.5,
     * which rounds to 2, and 11 hours left gives about 0.46, which rounds to 0.
     */
    private static Integer computeDaysLeft(@Nullable Date passiveExpiryDate) {
        if (passiveExpiryDate == null) {
            return null;
        }

        Date currentDate = new Date();
        if (currentDate.after(passiveExpiryDate)) {
            return null;
        }
        // Math.round of a double yields a long, which is narrowed to int for the boxed result.
        return (int) Math.round(((passiveExpiryDate.getTime() - currentDate.getTime()) / (double) MILLIS_IN_DAY));
    }


}
