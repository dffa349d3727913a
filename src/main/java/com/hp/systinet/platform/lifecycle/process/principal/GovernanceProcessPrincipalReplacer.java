/*
 * Replaces one security principal (`from`) with another (`to`) across all stored governance
 * process states and the per-artifact runtime data derived from them, reporting each change to the
 * supplied PrincipalVisitor. onPrincipalReplace loads every GovernanceState and rewrites its
 * owner, read-only and read-write sets and approval voters. When any of these changed, it walks
 * the process's governed artifacts to patch change-owner and change-ACL automatic-action
 * configurations and unfinished approval voters. It then rewrites manual-task assignees and
 * notification sender and recipient addresses, first in the state definitions and then in each
 * artifact's runtime data. Nothing is saved explicitly: all edits are made on loaded objects
 * inside one @Transactional call.
 */
package com.hp.systinet.platform.lifecycle.process.principal;

import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.notification.email.MailAddressType;
import com.hp.systinet.notification.email.MailRecipientType;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl.ChangeAclConfiguration;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeowner.ChangeOwnerConfiguration;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.pushnotification.api.NotificationDescriptor;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.repository.bulk.security.l10n.BulkSecurityL10n;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;
import com.hp.systinet.security.bulk.report.BulkSecurityReportItem;
import com.hp.systinet.security.bulk.report.Category;
import com.hp.systinet.security.bulk.report.Severity;
import com.hp.systinet.security.bulk.service.listener.ReplacePrincipalListener;
import com.hp.systinet.security.bulk.service.visitor.PrincipalVisitor;
import com.hp.systinet.security.role.Principal;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements ReplacePrincipalListener through onPrincipalReplace; HibernateDaoSupport supplies the
 * HibernateTemplate that loads the governance states.
 */
public class GovernanceProcessPrincipalReplacer extends HibernateDaoSupport implements
        ReplacePrincipalListener {

    @Autowired
    private GovernancePrivateApi governancePrivateApi;
    @Autowired
    private LifecycleDao lifecycleDao;
    @Autowired
    private PushNotificationApi pushNotificationApi;

    /**
     * Automatic-action ids whose configuration bytes hold a notification descriptor with mail
     * addresses. Only actions with one of these ids get their sender and recipients rewritten,
     * both in state definitions and in artifact runtime data.
     */
    private Set<String> PRINCIPAL_AWARE_AUTOMATIC_ACTIONS = ImmutableSet.of(
            "platform.lifecycle.automaticActionNotificationMetadata"
    );

    /**
     * One-to-one mapping from principal category to the mail recipient type, used to build the
     * MailAddress a principal would appear as so a stored address can be compared. A category
     * missing from the map yields null from get.
     */
    public static BiMap<PrincipalCategory, MailRecipientType> PC_MRT_MAP = ImmutableBiMap.of(
            PrincipalCategory.GROUP, MailRecipientType.GROUP_MEMBERS,
            PrincipalCategory.ROLE, MailRecipientType.ROLE_MEMBERS,
            PrincipalCategory.USER, MailRecipientType.USER
    );

    /**
     * Guava function that swaps an address naming `from` for one naming `to` and keeps the address
     * type. Any other address is returned as the very same instance, which
     * processNotificationMailChange relies on to detect a change by reference.
     */
    private final class MailAddressReplaceFN implements Function<MailAddress, MailAddress> {
        private final Principal from, to;

        public MailAddressReplaceFN(Principal from, Principal to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Name comes from the principal, recipient type from PC_MRT_MAP by category, and address
         * type from the caller.
         */
        private MailAddress fromPrincipal(Principal principal, MailAddressType addressType) {
            return new MailAddress(principal.getPrincipalName(), PC_MRT_MAP.get(principal.getPrincipalCategory()), addressType);
        }

        /**
         * Builds the address `from` would have with this address type and compares it with equals.
         * Example: from = USER "u1" and fromMA = ("u1", USER, T) gives (to's name, to's recipient
         * type, T); fromMA = ("u2", USER, T) comes back unchanged.
         */
        public MailAddress apply(MailAddress fromMA) {
            MailAddress theSame = fromPrincipal(from, fromMA.getMailAddressType());
            if(fromMA.equals(theSame)) {
                return fromPrincipal(to, fromMA.getMailAddressType());
            }
            return fromMA;
        }

    }


    /**
     * Returns a copy of currSet with `from` swapped for `to`, or null when `from` is absent, so
     * callers can skip both the setter and the report. Example: {A, B} with from=A, to=C gives {C,
     * B}; {B} or an empty set gives null. If `to` was already present, the copy holds it only
     * once. currSet must not be null.
     */
    private Set<Principal> getUpdatedSet(Set<Principal> currSet, Principal from, Principal to) {
        Set<Principal> newSet = Sets.newHashSet();
        boolean change = false;
        for (Principal princ : currSet) {
            if (from.equals(princ)) {
                newSet.add(to);
                change = true;
            } else {
                newSet.add(princ);
            }
        }
        if (change)
            return newSet;
        return null;
    }

    /**
     * Carries the voting settings over to a record of another subclass. createPassiveExpiresOn is
     * called after the timeout is set, so it runs with the copied timeout. The copied name is
     * overwritten by the caller.
     */
    private void copyProperties(ApprovalStateDataRecord from, ApprovalStateDataRecord to) {
        to.setRequiredVotes(from.getRequiredVotes());
        to.setName(from.getName());
        to.setPassiveTimeout(from.getPassiveTimeout());
        to.createPassiveExpiresOn();
    }

    /**
     * A fresh record is built because the principal's category is expressed by the record's
     * subclass (role, user or group). Any other category throws IllegalStateException. Example: a
     * group voter needing 2 votes, with `to` a user, becomes a user record with 2 required votes
     * and `to`'s name.
     */
    private ApprovalStateDataRecord getNewApprovalStateDataRecord(ApprovalStateDataRecord curRec, Principal to) {
        PrincipalCategory toCat = to.getPrincipalCategory();
        ApprovalStateDataRecord newRecord;
        if (PrincipalCategory.ROLE.equals(toCat)) {
            newRecord = new ApprovalStateDataRecordRole();
        } else if (PrincipalCategory.USER.equals(toCat)) {
            newRecord = new ApprovalStateDataRecordUser();
        } else if (PrincipalCategory.GROUP.equals(toCat)) {
            newRecord = new ApprovalStateDataRecordGroup();
        } else {
            throw new IllegalStateException();
        }
        copyProperties(curRec, newRecord);
        newRecord.setName(to.getPrincipalName());
        return newRecord;
    }


    /**
     * Each state is handled in this order: ACL and voter sets, then artifact runtime data for
     * those changes, then manual-task assignees, then notification addresses. The three flags set
     * in the first step decide whether the artifact pass for them runs at all.
     */
    @Transactional
    public void onPrincipalReplace(PrincipalVisitor visitor, Principal from, Principal to) {
        // governance
        List<GovernanceState> states = this.getHibernateTemplate().findByCriteria(DetachedCriteria.forClass(GovernanceState.class));
        for (GovernanceState state : states) {
            // Resource id for this state's reports. It is later reassigned to manual-task or
            // automatic-action uuids, and reports after that point in the same state use the new
            // id.
            String strUuid = state.getBaseUuid().toString();
            boolean ownerChanged = false, aclChanged = false;
            // Owner match uses Principal.equals; a null owner simply does not match.
            if (from.equals(state.getPrincipalOwner())) {
                state.setPrincipalOwner(to);
                ownerChanged = true;
                visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.LIFECYCLE_PROCESS_STATE)
                        .domain("topLevelDomain").resourceId(strUuid)
                        .severity(Severity.INFO)
                        .name(new BulkSecurityL10n("nm.gov.state.principal", new Object[]{strUuid}).getString())
                        .description(new BulkSecurityL10n("des.gov.state.principal.owner", new Object[]{strUuid}).getString())
                        .build()
                );
            }
            // A null result means `from` was not in the read-only set, so nothing is set or
            // reported.
            Set<Principal> newRO = getUpdatedSet(state.getPrincipalsWithReadOnlyAccess(), from, to);
            if (null != newRO) {
                state.setPrincipalsWithReadOnlyAccess(newRO);
                aclChanged = true;
                visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.LIFECYCLE_PROCESS_STATE)
                        .domain("topLevelDomain").resourceId(strUuid)
                        .severity(Severity.INFO)
                        .name(new BulkSecurityL10n("nm.gov.state.principal", new Object[]{strUuid}).getString())
                        .description(new BulkSecurityL10n("des.gov.state.principal.ro", new Object[]{strUuid}).getString())
                        .build()
                );
            }
            // Same handling for the read-write set; either set changing marks the ACL as changed.
            Set<Principal> newRW = getUpdatedSet(state.getPrincipalsWithReadWriteAccess(), from, to);
            if (null != newRW) {
                state.setPrincipalsWithReadWriteAccess(newRW);
                aclChanged = true;
                visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.LIFECYCLE_PROCESS_STATE)
                        .domain("topLevelDomain").resourceId(strUuid)
                        .severity(Severity.INFO)
                        .name(new BulkSecurityL10n("nm.gov.state.principal", new Object[]{strUuid}).getString())
                        .description(new BulkSecurityL10n("des.gov.state.principal.rw", new Object[]{strUuid}).getString())
                        .build()
                );
            }
            // voters
            Set<ApprovalStateDataRecord> voters = state.getVoters();
            // Replacements are collected first and applied after the loop so that the voters set
            // is not modified while it is being iterated.
            Set<ApprovalStateDataRecord> toRemove = Sets.newHashSet();
            Set<ApprovalStateDataRecord> toAdd = Sets.newHashSet();
            boolean votersChanged = false;
            for (ApprovalStateDataRecord record : voters) {
                Principal principal = record.getPrincipal();
                // Every voter record whose principal equals `from` is replaced, not only the
                // first.
                if (from.equals(principal)) {
                    toAdd.add(getNewApprovalStateDataRecord(record, to));
                    toRemove.add(record);
                    votersChanged = true;
                }
            }
            // Removal comes before addition so a replacement record that equals a removed one is
            // not removed again. The set is edited in place and then passed back to the setter.
            if (votersChanged) {
                for (ApprovalStateDataRecord remove : toRemove)
                    voters.remove(remove);
                for (ApprovalStateDataRecord add : toAdd)
                    voters.add(add);
                state.setVoters(voters);
                // A voter change also sets aclChanged, so the change-ACL automatic actions below
                // are reprocessed as well.
                aclChanged = true;
                visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.LIFECYCLE_PROCESS_STATE)
                        .domain("topLevelDomain").resourceId(strUuid)
                        .severity(Severity.INFO)
                        .name(new BulkSecurityL10n("nm.approval.state.data.voter", new Object[]{strUuid}).getString())
                        .description(new BulkSecurityL10n("des.approval.state.data.voter", new Object[]{strUuid}).getString())
                        .build()
                );
            }
            // The artifact pass runs only when something in this state changed. Each returned row
            // is read as a map with keys governanceRecordUuid and name.
            if (ownerChanged || aclChanged || votersChanged) {
                PaginatedResult<Map<String, Object>> grs = lifecycleDao.findGovernedArtifactsForProcess(null, null, null, state.getProcess().getId());
                for (Map<String, Object> item : grs.getRecords()) {
                    Uuid gruuid = (Uuid) item.get("governanceRecordUuid");
                    String aname = (String) item.get("name");
                    // Reported once per governed artifact before checking whether that artifact's
                    // runtime data actually changes.
                    visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.ARTIFACT)
                            .resourceId(strUuid)
                            .severity(Severity.INFO)
                            .name(new BulkSecurityL10n("nm.instance.gov.state.principal", new Object[]{from, aname}).getString())
                            .description(new BulkSecurityL10n("nm.instance.gov.state.principal", new Object[]{from, aname}).getString())
                            .build()
                    );
                    GovernanceRecord gr = governancePrivateApi.getGovernanceRecord(gruuid);
                    // Runtime automatic-action data is looked up for this process state
                    // (state.getState()), not for the artifact's current state.
                    for (AutomaticActionRuntimeData aard : governancePrivateApi.getRuntimeData(gr.getArtifactUuid(), state.getState(),
                            AutomaticActionRuntimeData.class)) {
                        if (ownerChanged) {
                            // The stored new owner is rebuilt as a Principal and replaced only if
                            // it equals `from`. The configuration is written back in every case.
                            if ("platform.lifecycle.automaticActionChangeOwnerMetadata".equals(aard.getAutomaticActionId())) {
                                ChangeOwnerConfiguration conf = new ChangeOwnerConfiguration(aard.getAutomaticActionConfiguration());
                                Principal owner = new Principal(conf.getNewOwnerType(), conf.getNewOwner());
                                if (from.equals(owner)) {
                                    conf.setNewOwnerType(to.getPrincipalCategory());
                                    conf.setNewOwner(to.getPrincipalName());
                                }
                                conf.storeToConfiguration(aard.getAutomaticActionConfiguration());
                            }
                        }
                        if (aclChanged) {
                            if ("platform.lifecycle.automaticActionChangeAclMetadata".equals(aard.getAutomaticActionId())) {
                                ChangeAclConfiguration conf = new ChangeAclConfiguration(aard.getAutomaticActionConfiguration());
                                // All three permission lists are rewritten so that the replaced
                                // principal vanishes from each; the stored keys are cleared first
                                // because storing appends to existing ones.
                                processChangeAclConf(conf.getPermissionsToRemove(), from, to);
                                processChangeAclConf(conf.getPermissionsToReplace(), from, to);
                                processChangeAclConf(conf.getPermissionsToUpdate(), from, to);
                                aard.getAutomaticActionConfiguration().getProperties().clear();
                                conf.storeToConfiguration(aard.getAutomaticActionConfiguration());
                            }
                        }
                    }
                    // Runtime approval data is keyed by the artifact's promotion uuid, so
                    // artifacts without one are skipped.
                    if (votersChanged && gr.getPromotionUuid() != null) {
                        for (ApprovalData ad : governancePrivateApi.getRuntimeData(gr.getArtifactUuid(), gr.getPromotionUuid(), ApprovalData.class)) {
                            // First pass: check whether `to` already votes in this approval, so it
                            // is not added twice.
                            boolean toVoterAlreadyExist = false;
                            for (ApprovalStateDataRecord voter : ad.getVoters()) {
                                if (to.equals(voter.getPrincipal())) {
                                    toVoterAlreadyExist = true;
                                    break;
                                }
                            }
                            ApprovalStateDataRecord toRemoveAsdr = null;
                            ApprovalStateDataRecord toAddAsdr = null;
                            // Second pass: only the first voter for `from` that does not yet have
                            // enough votes is taken. A finished voter is left in place, and the
                            // loop stops after the first unfinished match.
                            for (ApprovalStateDataRecord voter : ad.getVoters()) {
                                if (from.equals(voter.getPrincipal())) {
                                    if (!voter.isThereEnoughVotes(ad.getResponses())) {
                                        toRemoveAsdr = voter;
                                        // If `to` is already a voter, the `from` voter is removed
                                        // with no replacement. Example: voters {group G needing 2,
                                        // role R} with from=G, to=R leaves {R}.
                                        if (!toVoterAlreadyExist) {
                                            // User records get no required-votes value, while
                                            // group and role records copy it from the replaced
                                            // voter.
                                            if (PrincipalCategory.USER.equals(to.getPrincipalCategory())) {
                                                toAddAsdr = new ApprovalStateDataRecordUser();
                                            } else if (PrincipalCategory.GROUP.equals(to.getPrincipalCategory())) {
                                                toAddAsdr = new ApprovalStateDataRecordGroup();
                                                toAddAsdr.setRequiredVotes(voter.getRequiredVotes());
                                            } else {
                                                toAddAsdr = new ApprovalStateDataRecordRole();
                                                toAddAsdr.setRequiredVotes(voter.getRequiredVotes());
                                            }
                                            toAddAsdr.setName(to.getPrincipalName());
                                            // Expiry is copied from the running voter rather than
                                            // recomputed, so the replacement keeps the original
                                            // deadline.
                                            toAddAsdr.setPassiveExpiresOn(voter.getPassiveExpiresOn());
                                            toAddAsdr.setPassiveTimeout(voter.getPassiveTimeout());
                                        }
                                        break;
                                    }
                                }
                            }
                            // Nothing is written back unless an unfinished `from` voter was found.
                            if (toRemoveAsdr != null) {
                                Set<ApprovalStateDataRecord> approvalVoters = ad.getVoters();
                                approvalVoters.remove(toRemoveAsdr);
                                if(toAddAsdr!=null) {
                                    approvalVoters.add(toAddAsdr);
                                }
                                ad.setVoters(approvalVoters);
                            }
                        }
                    }
                }
            }

            // Manual Tasks
            for (StateDefinitionData sd : state.getStateData()) {
                if (sd instanceof ManualTaskStateData) {
                    ManualTaskStateData mtsd = (ManualTaskStateData) sd;
                    // remove returns true only when `from` was an assignee, and only then is `to`
                    // added and the change reported.
                    if (mtsd.getAssigneeSet() != null) {
                        Set<Principal> assignSet = mtsd.getAssigneeSet();
                        if (assignSet.remove(from)) {
                            assignSet.add(to);
                            strUuid = mtsd.getBaseUuid().toString();
                            visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.LIFECYCLE_PROCESS_STATE)
                                    .domain("topLevelDomain").resourceId(strUuid)
                                    .severity(Severity.INFO)
                                    .name(new BulkSecurityL10n("nm.manual.task.state.data.assignee", new Object[]{strUuid}).getString())
                                    .description(new BulkSecurityL10n("des.manual.task.state.data.assignee", new Object[]{strUuid}).getString())
                                    .build()
                            );

                            PaginatedResult<Map<String, Object>> grs = lifecycleDao.findGovernedArtifactsForProcess(null, null, null, state.getProcess().getId());
                            for (Map<String, Object> item : grs.getRecords()) {
                                Uuid gruuid = (Uuid) item.get("governanceRecordUuid");
                                String aname = (String) item.get("name");
                                GovernanceRecord gr = governancePrivateApi.getGovernanceRecord(gruuid);
                                // Runtime manual-task data is fetched for the artifact's current
                                // state (gr.getState()), unlike the automatic-action pass above,
                                // which uses the process state.
                                for (ManualTaskData mtd : governancePrivateApi.getRuntimeData(gr.getArtifactUuid(), gr.getState(), ManualTaskData.class)) {
                                    Set<com.hp.systinet.platform.lifecycle.manualtask.Principal> assigs = mtd.getAssigneeSet();
                                    // Assignees here are the manual-task Principal type, matched
                                    // through getPrincipal(). At most one assignee per task data
                                    // is replaced, and its task id is kept.
                                    for (com.hp.systinet.platform.lifecycle.manualtask.Principal assig : assigs) {
                                        if (from.equals(assig.getPrincipal())) {
                                            assigs.remove(assig);
                                            com.hp.systinet.platform.lifecycle.manualtask.Principal p = new com.hp.systinet.platform.lifecycle.manualtask.Principal();
                                            // The new assignee's category is stored through
                                            // getCategory() of `to`'s category.
                                            p.setPrincipalCategory(to.getPrincipalCategory().getCategory());
                                            p.setPrincipalName(to.getPrincipalName());
                                            p.setTaskId(assig.getTaskId());
                                            assigs.add(p);
                                            break;
                                        }
                                    }
                                    // Reported for every manual-task data item of the artifact,
                                    // whether or not an assignee was replaced.
                                    visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.ARTIFACT)
                                            .resourceId(strUuid)
                                            .severity(Severity.INFO)
                                            .name(new BulkSecurityL10n("nm.instance.gov.state.principal", new Object[]{from, aname}).getString())
                                            .description(new BulkSecurityL10n("nm.instance.gov.state.principal", new Object[]{from, aname}).getString())
                                            .build()
                                    );

                                }
                            }
                        }
                    }
                }
            }

            // AutomaticActionsSetup
            for (StateDefinitionData sd : state.getStateData()) {
                if (sd instanceof AutomaticActionDefinitionData) {
                    AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sd;
                    if (PRINCIPAL_AWARE_AUTOMATIC_ACTIONS.contains(aadd.getAutomaticActionId())) {
                        // The definition's configuration bytes are rewritten in place. Only when
                        // they changed are the governed artifacts visited.
                        boolean somethingDone = processNotificationMailChange(aadd.getAutomaticActionConfiguration(), from, to);
                        if (somethingDone) {
                            strUuid = aadd.getBaseUuid().toString();
                            visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.LIFECYCLE_PROCESS_STATE)
                                    .domain("topLevelDomain").resourceId(strUuid)
                                    .severity(Severity.INFO)
                                    .name(new BulkSecurityL10n("nm.aa.data.recipients", new Object[]{strUuid}).getString())
                                    .description(new BulkSecurityL10n("des.aa.data.recipients", new Object[]{strUuid}).getString())
                                    .build()
                            );
                            // Artifact runtime data is again looked up by the artifact's current
                            // state.
                            PaginatedResult<Map<String, Object>> grs = lifecycleDao.findGovernedArtifactsForProcess(null, null, null, state.getProcess().getId());
                            for (Map<String, Object> item : grs.getRecords()) {
                                Uuid gruuid = (Uuid) item.get("governanceRecordUuid");
                                String aname = (String) item.get("name");
                                GovernanceRecord gr = governancePrivateApi.getGovernanceRecord(gruuid);
                                for (AutomaticActionRuntimeData aard : governancePrivateApi.getRuntimeData(gr.getArtifactUuid(), gr.getState(),
                                        AutomaticActionRuntimeData.class)) {
                                    // Other automatic actions in the same state are skipped.
                                    if (!PRINCIPAL_AWARE_AUTOMATIC_ACTIONS.contains(aard.getAutomaticActionId()))
                                        continue;
                                    // An artifact is reported only when its own runtime
                                    // configuration actually changed.
                                    boolean done = processNotificationMailChange(aard.getAutomaticActionConfiguration(), from, to);
                                    if (done) {
                                        visitor.reportProgress(BulkSecurityReportItem.builder().category(Category.ARTIFACT)
                                                .resourceId(strUuid)
                                                .severity(Severity.INFO)
                                                .name(new BulkSecurityL10n("nm.instance.gov.state.principal", new Object[]{from, aname}).getString())
                                                .description(new BulkSecurityL10n("nm.instance.gov.state.principal", new Object[]{from, aname}).getString())
                                                .build()
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            } // automatic action
        }
    }

    /**
     * Returns true when the sender or any additional recipient named `from` and was rewritten to
     * `to`. Configurations without bytes return false untouched.
     */
    private boolean processNotificationMailChange(AutomaticActionConfiguration aac, Principal from, Principal to) {
        if (aac.getBytes() == null)
            return false;
        // get notdes
        Reader reader = new InputStreamReader(new ByteArrayInputStream(
                aac.getBytes()
        ));
        // The bytes are read with the platform default charset and written back below with
        // String.getBytes(), also using the default charset.
        NotificationDescriptor notDes = pushNotificationApi.fromXml(reader);
        boolean somethingDone = false;
        // process sender and recipients, save them back
        if (notDes.getSender() != null) {
            Function<MailAddress, MailAddress> replaceSenderFN = new MailAddressReplaceFN(from, to);
            // MailAddressReplaceFN returns the same instance when nothing matches, so a reference
            // comparison is enough to detect a replaced sender.
            MailAddress newSender = replaceSenderFN.apply(notDes.getSender()); 
            if (notDes.getSender() != newSender) {
                notDes.setSender(newSender);
                // Bytes are re-serialized at once, so the sender change is kept even when the
                // recipients stay the same.
                aac.setBytes(pushNotificationApi.toXml(notDes).getBytes());
                somethingDone = true;
            }
        }
        List<MailAddress> addresses = notDes.getAdditionalRecipients();
        if (addresses != null) {
            Function<MailAddress, MailAddress> replaceRecipientsFN = new MailAddressReplaceFN(from, to);
            // Lists.transform returns a lazy view that applies the function whenever an element is
            // read. equals then compares element by element against the original list.
            List<MailAddress> newAddrs = Lists.transform(addresses, replaceRecipientsFN);
            if (!newAddrs.equals(addresses)) {
                // The view itself becomes the recipients list before serializing. If the sender
                // also changed, this second serialization holds both changes.
                notDes.setAdditionalRecipients(newAddrs);
                aac.setBytes(pushNotificationApi.toXml(notDes).getBytes());
                somethingDone = true;
            }
        }

        return somethingDone;
    }

    /**
     * Edits the list in place. Entries matching `from` by category and name are removed, and
     * copies for `to` are appended at the end unless the list already names `to`. Example: [A(read),
     * B] with from=A, to=C becomes [B, C(read)].
     */
    private void processChangeAclConf(List<PrincipalWithActions> pwas, Principal from, Principal to) {
        // Matches are collected and applied after the loops so the list is not modified while it
        // is iterated.
        List<PrincipalWithActions> toRemove = new LinkedList<PrincipalWithActions>();
        List<PrincipalWithActions> toAdd = new LinkedList<PrincipalWithActions>();
        boolean toPresent = false;
        // `to` counts as present when any entry has the same category and name. In that case
        // `from` entries are only removed, not copied.
        for (PrincipalWithActions pwa : pwas) {
            toPresent |= to.getPrincipalCategory() == pwa.getPrincipalCategory() && to.getPrincipalName().equals(pwa.getPrincipal());
        }
        for (PrincipalWithActions pwa : pwas) {
            if (from.getPrincipalCategory().equals(pwa.getPrincipalCategory()) &&
                    from.getPrincipalName().equals(pwa.getPrincipal())) {
                toRemove.add(pwa);
                if (!toPresent) {
                    // The copy starts from the matched entry, so its actions carry over and only
                    // principal name and category change.
                    PrincipalWithActions newPwa = new PrincipalWithActions(pwa);
                    newPwa.setPrincipal(to.getPrincipalName());
                    newPwa.setPrincipalCategory(to.getPrincipalCategory());
                    // Role entries also get a fixed domain id string set on them.
                    if (PrincipalCategory.ROLE.equals(to.getPrincipalCategory())) {
                        // role principals need a domain id
                        newPwa.setRoleDomainId("<working-domainId>");
                    }
                    toAdd.add(newPwa);
                }
            }
        }
        // Each match is removed with List.remove, which drops the first element equal to it.
        for (PrincipalWithActions pwa : toRemove)
            pwas.remove(pwa);
        for (PrincipalWithActions pwa : toAdd)
            pwas.add(pwa);
    }
}
