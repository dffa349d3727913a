/*
 * Manages governance processes and moves artifacts between processes and stages. The stage-change
 * entry points check rights and the artifact's governance record, then hand off to
 * setCurrentStageAndProcess. That method runs leaving-stage actions, ungoverns the subtree,
 * governs it again under the new process, writes history and can approve the current revisions.
 * Process create, update, merge and clone pass through saveOrUpdateMergeInternal, which checks the
 * administrator role, normalizes and validates the process, persists it and fires an audit event.
 * The list-based set methods work per artifact and turn refusals and LifecycleExceptions into
 * GovernanceResult codes, so one bad artifact does not stop the rest.
 */
package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.audit.LifecycleProcessEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.dao.ProcessDao;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.platform.userevent.EventSource;
import com.hp.systinet.platform.userevent.afchange.ArtifactChangeEvent;
import com.hp.systinet.platform.userevent.afchange.ArtifactChangeEventType;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.sc.userevent.afchange.ArtifactChangeEventFactory;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.userevent.UserEventService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see com.hp.systinet.platform.lifecycle.process.ManageProcessApi
 */

@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ManageProcessApiImpl implements ManageProcessApi {

    /**
     * Used to record failed user events and the LifecycleExceptions that the per-artifact result
     * methods catch and turn into FAILURE.
     */
    private static final Log logger = LogFactory.getLog(ManageProcessApiImpl.class);


    /**
     * Supplies governance records, breaking-promotion runtime data, and the combined save of a
     * history record with its governance record.
     */
    @Autowired
    private LifecycleDao lifecycleDao;

    /**
     * Used here for governance checks, governInternal and record creation; the
     * governancePrivateApi field below has the same type and serves the record lookups of the
     * result-returning methods.
     */
    @Autowired
    private GovernancePrivateApi governanceApi;

    /**
     * Decides whether a process is applicable to an artifact in a given stage, validates process
     * structure and fires the save/update audit events.
     */
    @Autowired
    private ProcessPrivateApi processPrivateApi;

    @Autowired
    private RepositoryService repository;

    /**
     * Direct persistence of processes; deprecateAndSaveProcess and publishAndSaveProcess(Long) use
     * it without going through processPrivateApi.
     */
    @Autowired
    private ProcessDao processDao;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    @Autowired
    private ManageGovernanceApi manageGovernanceApi;

    /**
     * Runs LEAVING_STAGE automatic actions for each governance record before the artifact is
     * ungoverned.
     */
    @Autowired
    private AutomaticActionRunner automaticActionRunner;

    @Autowired
    private ApprovalPrivateApi approvalPrivateApi;

    @Autowired
    private ManageApprovalApi manageApprovalApi;

    @Autowired
    private EventFactory eventFactory;

    /**
     * Carries the flags that setCurrentStageAndProcess sets for the length of one re-governance
     * and removes again in its finally block.
     */
    @Autowired
    private CallContext callContext;

    @Autowired
    private ArtifactChangeEventFactory artifactChangeEventFactory;

    @Autowired
    private UserEventService userEventService;

    /**
     * {@inheritDoc}
     */
    public boolean changeGovernanceProcess(Uuid artifactUuid, GovernanceProcess process) {
        // Passing false keeps the artifact's current stage category, so the new process must
        // accept that category for the change to succeed.
        return changeGovernanceProcess(artifactUuid, process, false);
    }


    /**
     * {@inheritDoc}
     */
    public boolean changeGovernanceProcess(Uuid artifactUuid, GovernanceProcess process, boolean useFirstStage) {
        // Permission is checked before anything is read, and a refusal throws instead of returning
        // false.
        if (!lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(artifactUuid)) {
            throw new LifecycleIllegalAccessException(new L10nLifecycle("cannot_changeGovernanceProcess_user_has_not_write").arg(artifactUuid));
        }
        // Only the version part is loaded; the artifact feeds both the applicability check and the
        // re-governance.
        ArtifactBase artifact =
                repository.getArtifact(artifactUuid, new ArtifactPartSelector("version"));

        // The governance check runs before the record is read on the next line, and rootGr is used
        // below without a null test.
        governanceApi.checkGovernedAndNotInTransition(artifactUuid);

        GovernanceRecord rootGr = lifecycleDao.getGovernanceRecord(artifactUuid);
        // With useFirstStage true the target is the process's initial state category; otherwise it
        // is the category the root record is in now, and either one must pass the applicability
        // check below.
        Category targetState = useFirstStage ? process.getInitialStateCategory() : rootGr.getState();

        if (!processPrivateApi.checkProcessApplicableForArtifact(artifact, process, targetState)) {
            return false;
        }

        // An in-transition root makes this return false rather than throw, so callers get a plain
        // refusal.
        if (rootGr.getInTransition()) {
            return false;
        }

        // Approved is false here, so revisions are not marked promoted and no approval starts.
        setCurrentStageAndProcess(artifact, process, targetState, false);

        return true;
    }

    /**
     * Replaces the process and stage by ungoverning and re-governing. The order is fixed:
     * leaving-stage actions and the old state are read while the old records still exist, then the
     * subtree is ungoverned and governed again, then a history record is written for each record
     * that was governed before.
     */
    private void setCurrentStageAndProcess(ArtifactBase artifact, GovernanceProcess process, Category state, boolean approved) {
        // disable notifications and validation, run automatic actions in the same transaction
        callContext.put("callcontext.lifecycle.notification.disabled", Boolean.TRUE);
        // Notification and validation are off and automatic actions run in the caller's
        // transaction while the artifact is briefly ungoverned.
        callContext.put("callcontext.lifecycle.automaticaction.runinthesametx", Boolean.TRUE);
        callContext.put("callcontext.lifecycle.validation.disabled", Boolean.TRUE);

        try {
            GovernanceRecord rootRecord = lifecycleDao.getGovernanceRecord(artifact.get_uuid());
            // Loaded before ungoverning, so both loops below still work on the records that
            // existed under the old process.
            List<GovernanceRecord> allGovernedRecord = lifecycleDao.getGovernanceRecords(artifact.get_uuid());

            // execute all leaving stage actions
            for (GovernanceRecord governanceRecord : allGovernedRecord) {
                automaticActionRunner.execute(AutomaticActionEvent.LEAVING_STAGE, governanceRecord);
            }

            // Taken before ungovern so the user event can name the stage being left.
            Category fromState = rootRecord.getState();

            // ungovern the artifact with its subtree
            manageGovernanceApi.ungovernArtifactWithSubtree(artifact.get_uuid());

            // set new process and stage
            governanceApi.governInternal(artifact, process, state, rootRecord, new Date());

            // create user event
            createUserEvent(artifact, state, fromState);
            
            // One timestamp is shared by all history records written in this change.
            Date changeDate = new Date();
            for (GovernanceRecord governanceRecord : allGovernedRecord) {
                // create history records for the new process
                ApprovalHistoryRecord historyRecord = governanceRecord.manage(changeDate, process.getBaseUuid());
                // Each record's artifact is read again to get its current revision.
                ArtifactBase grArtifact = repository.getArtifact(governanceRecord.getArtifactUuid());

                // When approved, the promoted revision and the last approved revision both become
                // the artifact's current revision; otherwise the history keeps the last approved
                // revision the record already had.
                if (approved) {
                    // set promoted and approved version of GR to version of artifact
                    governanceRecord.setPromotedRevision(grArtifact.get_revision());
                    governanceRecord.setLastApprovedRevision(governanceRecord.getPromotedRevision());
                }
                historyRecord.setApprovedRevision(governanceRecord.getLastApprovedRevision());

                // The history record and the updated governance record are saved together.
                lifecycleDao.saveHistoryAndGovernanceRecord(governanceRecord, historyRecord);
            }

            // Approval path: runtime data of every record is marked promotable, approval starts on
            // the root, and if that leaves the root in transition, the breaking-promotion data is
            // marked promotable too and the root is approved at once.
            if (approved) {
                for (GovernanceRecord record : allGovernedRecord) {
                    List<RuntimeData> runtimeData =
                            approvalPrivateApi.getApprovalData(record.getArtifactUuid(),
                                    record.getPromotionUuid(),
                                    RuntimeData.class);
                    for (RuntimeData rd : runtimeData) {
                        rd.setCanPromote(Boolean.TRUE);
                        rd.setCanStartPromotion(Boolean.TRUE);
                        lifecycleDao.saveOrUpdateGovernanceData(rd);
                    }
                }
                manageApprovalApi.startApproval(rootRecord);
                // Only a root left in transition by startApproval goes on to approve; otherwise
                // the approval step ends here.
                if (rootRecord.getInTransition()) {
                    List<RuntimeData> runtimeData =
                            lifecycleDao.getBreakingPromotion(rootRecord);
                    for (RuntimeData rd : runtimeData) {
                        rd.setCanPromote(Boolean.TRUE);
                        rd.setCanStartPromotion(Boolean.TRUE);
                        lifecycleDao.saveOrUpdateGovernanceData(rd);
                    }
                    manageApprovalApi.approve(rootRecord);
                }
            }

        } finally { // remove call context data
            // Runs even when a step above throws, so the flags never leak into later calls that
            // share the call context.
            callContext.remove("callcontext.lifecycle.notification.disabled");
            callContext.remove("callcontext.lifecycle.automaticaction.runinthesametx");
            callContext.remove("callcontext.lifecycle.validation.disabled");
        }
    }

    /**
     * Reports the change as an ARTIFACT_PROMOTED user event whose message takes the artifact type
     * name, artifact name, old stage and new stage in that order.
     */
    private void createUserEvent(ArtifactBase artifact, Category toStageCategory, Category fromStageCategory) {
        try {
            ArtifactChangeEvent event = artifactChangeEventFactory.newEvent(ArtifactChangeEventType.ARTIFACT_PROMOTED, artifact);
            String toStage = toStageCategory.getName();
            String fromStage = fromStageCategory.getName();
            L10n message = new L10nLifecycle(
                    "eventMessage.artifact.ARTIFACT_PROMOTED.verbose",
                    new Object[]{
                        event.getArtifactTypeName(),
                        event.getArtifactName(),
                        fromStage,
                        toStage
                    });
            event.setMessage(message.getString());
            // Any RuntimeException from building or storing the event is logged and swallowed, so
            // a failed event does not undo the stage change.
            userEventService.createEvent(event);
        } catch (RuntimeException e) {
            logger.error(new L10nLifecycle("lifecycle.failed-to-create-user-event")
                    .arg(EventSource.ARTIFACT)
                    .arg(ArtifactChangeEventType.ARTIFACT_PROMOTED),
                    e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean changeStageOrProcess(Uuid artifactUuid, GovernanceProcess process, Category state, boolean approved) {
        // A null uuid fails fast with IllegalArgumentException from commons-lang Validate.
        Validate.notNull(artifactUuid);

        // Relations and version parts are loaded together for the applicability check and
        // re-governance.
        ArtifactBase artifact = repository.getArtifact(artifactUuid,
                ArtifactPartSelector.RELATIONS.merge(new ArtifactPartSelector("version")));

        Validate.notNull(artifact);

        // The administrator role is checked in the artifact's own domain, not the top-level
        // domain.
        if (!SecurityContext.current().isInRole("GovernanceProcessAdministrator", artifact.get_domainId())) {
            throw new LifecycleIllegalAccessException(new L10nLifecycle("only_admin_can_manage_governance"));
        }

        GovernanceRecord record = lifecycleDao.getGovernanceRecord(artifact.get_uuid());

        // A record in transition is refused with an exception, unlike the false returned for most
        // other refusals in this method.
        if (record != null && record.getInTransition()) {
            throw new LifecycleException(new L10nLifecycle("cannot_proceed_governance_record_is_in_transition"));
        }

        // Only the root record of a governed tree may be changed; governed secondary artifacts are
        // refused.
        if (record != null && record.isGoverned() && !record.isRoot()) {
            throw new LifecycleException(new L10nLifecycle("not_root_record"));
        }

        // Missing arguments are filled in. With no state and no process, a governed artifact keeps
        // its current state and process. With only a process, that process's first state is used.
        // With only a state, the current process is used. An ungoverned artifact without a process
        // returns false.
        if (state == null) {
            if (process == null) {
                // if neither state nor process were specified, keep the current state of a governed artifact
                if (record == null || !record.isGoverned()) {
                    return false;
                }
                state = record.getState();
            } else {
                // if only process was specified, then use first state
                state = process.getStates().get(0).getState();
            }
        }

        if (process == null) {
            // if only state was specified, then use artifact's current process
            if (record == null || !record.isGoverned()) {
                return false;
            }
            // The current process is loaded by the id stored on the root record.
            process = processDao.getProcess(record.getProcessId());
        }

        // Resolved process and state must be applicable to the artifact; otherwise false is
        // returned with nothing changed.
        if (!processPrivateApi.checkProcessApplicableForArtifact(artifact, process, state)) {
            return false;
        }

        // A governed artifact is re-governed in full; an ungoverned one is governed directly, and
        // if approved it then passes through setCurrentStageAndProcess as well, which ungoverns
        // and re-governs it again to apply the approval.
        if (record != null && record.isGoverned()) {
            setCurrentStageAndProcess(artifact, process, state, approved);
        } else {
            record = governanceApi.createNewOrGetGovernanceRecord(artifact.get_uuid());
            governanceApi.governInternal(artifact, process, state, record, new Date());
            if (approved) {
                setCurrentStageAndProcess(artifact, process, state, approved);
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Boolean deleteProcess(Long processId) throws LifecycleException {
        // A process id with no base uuid returns FALSE before the role check, so no audit event is
        // fired for it.
        Uuid baseProcessUuid = processDao.getGovernanceProcessUuid(processId);

        if (baseProcessUuid == null) {
            return Boolean.FALSE; // process does not exist
        }

        // Deletion needs the administrator role in the top-level domain; non-administrators get an
        // ERROR audit event and then an exception.
        if (SecurityContext.current().isInRole("GovernanceProcessAdministrator", "topLevelDomain")) { // only permitted users

            // A process still associated with artifacts is kept; an ERROR audit event is fired and
            // FALSE returned.
            if (processDao.isAssociated(processId)) {
                Event ae = eventFactory.createEvent(LifecycleProcessEvent.getBaseDescriptor(),
                        LifecycleProcessEvent.DELETE, EventResult.ERROR,
                        processId.toString(),
                        new L10nLifecycle("audit_governace_process_delete_used").arg(baseProcessUuid).getString());
                EventDispatcher.fire(ae);
                return Boolean.FALSE; // process used
            }

            // The INFO audit event is fired only after the delete call returns.
            processDao.deleteProcess(processId);

            Event ae = eventFactory.createEvent(LifecycleProcessEvent.getBaseDescriptor(),
                    LifecycleProcessEvent.DELETE,
                    EventResult.INFO,
                    processId.toString(),
                    new L10nLifecycle("audit_governace_process_delete").arg(baseProcessUuid).getString());
            EventDispatcher.fire(ae);
            return Boolean.TRUE; // OK
        }

        Event ae = eventFactory.createEvent(LifecycleProcessEvent.getBaseDescriptor(),
                LifecycleProcessEvent.DELETE,
                EventResult.ERROR,
                processId.toString(),
                new L10nLifecycle("audit_governace_process_delete_failed").arg(baseProcessUuid).getString());
        EventDispatcher.fire(ae);

        throw new LifecycleException(new L10nLifecycle("only_admin_can_update"));
    }

    /**
     * {@inheritDoc}
     */
    public Long cloneProcess(Long id) {
        // The copy is saved through saveOrUpdateProcess, so it gets the same role check,
        // normalization and validation as any saved process.
        GovernanceProcess originalProcess = processPrivateApi.getProcess(id);

        GovernanceProcess newProcess = null;
        try {
            // get clone of the persistent object
            newProcess = (GovernanceProcess) originalProcess.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new LifecycleException(new L10nLifecycle("cannot_clone_governance_process"), cnse);
        }

        // store the clone to the database
        saveOrUpdateProcess(newProcess);

        // return the id of clone
        return newProcess.getId();
    }

    /**
     * {@inheritDoc}
     */
    public void saveOrUpdateProcess(GovernanceProcess process) throws LifecycleException {

        // Plain save or update; mergeProcess uses the same checks but merges instead.
        saveOrUpdateMergeInternal(process, false);

    }


    /**
     * {@inheritDoc}
     */
    public void mergeProcess(GovernanceProcess process) throws LifecycleException {

        saveOrUpdateMergeInternal(process, true);

    }

    /**
     * Shared by save and merge. Rejection paths fire an ERROR audit event before throwing, and
     * validation happens before anything is persisted.
     */
    public void saveOrUpdateMergeInternal(GovernanceProcess process, boolean merge) throws LifecycleException {

        if (SecurityContext.current().isInRole("GovernanceProcessAdministrator", "topLevelDomain")) { // only permitted users

            // Create versus update is decided from the id before saving, because the save may
            // assign an id and later branches must still report the right audit type.
            boolean isUpdate = process.getId() != null;

            // Runs before the loops and validation below so they see the process with its initial
            // stage in place.
            process.initInitialStage();

            for (final GovernanceState gs : process.getStates()) {
                // Built from the primary artifact type of the process each state belongs to.
                HashSet<ArtifactType> rootArtifactType = new HashSet<ArtifactType>(Arrays.asList(
                        gs.getProcess().getPrimaryArtifactType()));

                for (final StateDefinitionData sd : gs.getStateData()) {
                    if (sd instanceof AutomaticActionDefinitionData) {
                        AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sd;
                        // Only these two automatic actions are limited to the primary artifact
                        // type; every other automatic action keeps the artifact types it was
                        // given.
                        if ("platform.lifecycle.automaticActionChangeAclMetadata".equals(aadd.getAutomaticActionId())
                                || "platform.lifecycle.automaticActionChangeOwnerMetadata".equals(aadd.getAutomaticActionId())) {
                            //limit artifact types for these actions to only root artifact type
                            aadd.setArtifactTypes(rootArtifactType);
                        }
                    }
                }
            }

            // The read-only principals of each state are passed back through their setter, so
            // whatever logic that setter holds is applied to every state before saving.
            for (final GovernanceState gs : process.getStates()) {
                //re-set principals with read-only access
                gs.setPrincipalsWithReadOnlyAccess(gs.getPrincipalsWithReadOnlyAccess());
            }

            // A process whose applicable types include its own primary type is rejected, with an
            // UPDATE or CREATE ERROR audit event chosen by isUpdate.
            if (process.getApplicableTo().contains(process.getPrimaryArtifactType())) {
                if (isUpdate) {
                    processPrivateApi.fireSaveOrUpdateProcessEvent(process, LifecycleProcessEvent.getBaseDescriptor(), LifecycleProcessEvent.UPDATE,
                            EventResult.ERROR, "audit_governace_process_update_failed_intersection_not_allowed");
                } else {
                    processPrivateApi.fireSaveOrUpdateProcessEvent(process, LifecycleProcessEvent.getBaseDescriptor(), LifecycleProcessEvent.CREATE,
                            EventResult.ERROR, "audit_governace_process_create_failed_intersection_not_allowed");
                }
                throw new LifecycleException(new L10nLifecycle("artifact_types_intersection_not_allowed"));
            }

            //validate range of states defined in governance process
            processPrivateApi.validateProcessStructure(process);

            // check rules concerning default composite governance record
            processPrivateApi.checkDefaultGovernanceProcessRules(process);

            // save or update process
            if (merge) {
                // Merge and saveOrUpdate get the same checks; only the DAO call differs.
                processDao.mergeProcess(process);
            } else {
                processDao.saveOrUpdateProcess(process);
            }

            // The success audit event is fired after persisting, as UPDATE when an id existed
            // beforehand and CREATE otherwise.
            if (isUpdate) {
                processPrivateApi.fireSaveOrUpdateProcessEvent(process, LifecycleProcessEvent.getBaseDescriptor(), LifecycleProcessEvent.UPDATE,
                        EventResult.INFO, "audit_governace_process_update");
            } else {
                processPrivateApi.fireSaveOrUpdateProcessEvent(process, LifecycleProcessEvent.getBaseDescriptor(), LifecycleProcessEvent.CREATE,
                        EventResult.INFO, "audit_governace_process_create");
            }

            return;
        }

        // Non-administrators get an ERROR audit event whose type depends on whether the process
        // already had an id, and then an access exception.
        if (process.getId() != null) {
            processPrivateApi.fireSaveOrUpdateProcessEvent(process, LifecycleProcessEvent.getBaseDescriptor(), LifecycleProcessEvent.UPDATE,
                    EventResult.ERROR, "audit_governace_process_update_failed");
        } else {
            processPrivateApi.fireSaveOrUpdateProcessEvent(process, LifecycleProcessEvent.getBaseDescriptor(), LifecycleProcessEvent.CREATE,
                    EventResult.ERROR, "audit_governace_process_create_failed");
        }
        throw new LifecycleIllegalAccessException(new L10nLifecycle("only_admin_can_update"));

    }

    /**
     * {@inheritDoc}
     */
    public void publishAndSaveProcess(GovernanceProcess process) {
        // validate that the process has any states
        if (process.getStates().isEmpty()) {
            // A process without states is refused before it is marked available, so its flags are
            // untouched.
            L10n localizedMessage = new L10nLifecycle("governance_process_no_states");
            throw new LifecycleIllegalArgumentException(localizedMessage);
        }

        // Flags are set on the object first; saveOrUpdateProcess can still throw for a
        // non-administrator or invalid structure after they are changed.
        process.setAvailable(Boolean.TRUE);
        process.setDeprecated(Boolean.FALSE);

        saveOrUpdateProcess(process);
    }


    /**
     * {@inheritDoc}
     */
    public void publishAndSaveProcess(Long processId) {
        // Loads the process through processDao and then follows the same publish path.
        publishAndSaveProcess(processDao.getProcess(processId));
    }


    /**
     * {@inheritDoc}
     */
    public Boolean deprecateAndSaveProcess(Long processId) {
        // Deprecation needs the administrator role in the top-level domain and throws otherwise.
        if (!SecurityContext.current().isInRole("GovernanceProcessAdministrator", "topLevelDomain")) { // only permitted users
            throw new LifecycleIllegalAccessException(new L10nLifecycle("only_admin_can_update"));
        }
        final GovernanceProcess governanceProcess = processPrivateApi.getProcess(processId);

        // Only an available process changes. Example: available true becomes deprecated true and
        // available false, is saved, and TRUE is returned; an unavailable process returns FALSE
        // and nothing is saved.
        if (governanceProcess.isAvailable()) {
            governanceProcess.setDeprecated(true);
            governanceProcess.setAvailable(false);

            // save governance process and return true else return false
            processDao.saveOrUpdateProcess(governanceProcess);

            return Boolean.TRUE;

        }
        return Boolean.FALSE;
    }

    /**
     * {@inheritDoc}
     */
    public List<GovernanceResult> setGovernanceProcessAndStageWithResult(List<Uuid> uuids, GovernanceProcess process, Category state, boolean approved, boolean ignoreGoverned) {
        // Results come back in the order of the input list, one per uuid, so a repeated uuid is
        // processed and reported twice.
        ArrayList<GovernanceResult> result = new ArrayList<GovernanceResult>();
        for (Uuid uuid : uuids) {
            result.add(setGovernanceProcessAndStageWithResult(uuid, process, state, approved, ignoreGoverned));
        }
        return result;
    }

    /**
     * Sets governance stage and process for the artifact. If the artifact is not governed, it will start
     * governance. A check of the administrative rights is made for each artifact separately, returning
     * GovernanceResult.ResultCode.NOT_ADMIN for the artifacts without the right.
     * If this method is called on secondary artifact, {@link GovernanceResult.ResultCode#SECONDARY_ARTIFACT} is returned.
     *
     * @param uuid            uuid of the artifact to set the process
     * @param process         the process to set for the artifact
     * @param state           stage to set for the artifact
     * @param approved        approve the version
     * @param ignoreGoverned  do not set process, but return GOVERNED if the artifact is already governed
     * @return Result of the action for the artifact (see {@link GovernanceResult}).
     */
    private GovernanceResult setGovernanceProcessAndStageWithResult(Uuid uuid, GovernanceProcess process, Category state, boolean approved, boolean ignoreGoverned) {

        Validate.notNull(uuid);

        // The artifact may be missing; the role check then falls back to the role without a
        // domain, and validation below reports ARTIFACT_DELETED.
        ArtifactBase artifact = repository.getArtifact(uuid);
        if (artifact != null) {
            if (!SecurityContext.current().isInRole("GovernanceProcessAdministrator", artifact.get_domainId())) {
                return new GovernanceResult(uuid, GovernanceResult.ResultCode.NOT_ADMIN);
            }
        } else {
            if (!SecurityContext.current().isInRole("GovernanceProcessAdministrator")) {
                return new GovernanceResult(uuid, GovernanceResult.ResultCode.NOT_ADMIN);
            }
        }

        GovernanceRecord record = governancePrivateApi.getGovernanceRecord(uuid);

        // A non-null result is a refusal code and ends processing for this artifact.
        GovernanceResult result = validateBeforeSettingProcess(uuid, process, ignoreGoverned, record, state);
        if (result != null) {
            return result;
        }


        // An ungoverned artifact is first governed under the target process, so
        // changeStageOrProcess below finds a governed root and re-governs it to the requested
        // stage.
        if (record == null || !record.isGoverned()) {
            // The artifact is not governed yet, so governance on it is started first.
            try {
                manageGovernanceApi.governArtifact(uuid, process.getId());
            } catch (LifecycleException e) {
                logger.error("Error during starting governance on artifact (as part of setting process).", e);
                return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
            }
        }

        try {

            // False from changeStageOrProcess falls through to the FAILURE result at the end.
            boolean done = changeStageOrProcess(uuid, process, state, approved);

            if (done) {
                // check if process is the process, in which it was set (and not another)
                return checkProcessWasSet(uuid, process);
            }

        } catch (LifecycleException e) {
            logger.error("Error during setting governance process on artifact.", e);
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
        }
        return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
    }


    /**
     * {@inheritDoc}
     */
    public List<GovernanceResult> setGovernanceProcessWithResult(List<Uuid> uuids, GovernanceProcess process, boolean ignoreGoverned) {
        // Same per-uuid loop as the stage variant, keeping input order.
        ArrayList<GovernanceResult> result = new ArrayList<GovernanceResult>();
        for (Uuid uuid : uuids) {
            result.add(setGovernanceProcessWithResult(uuid, process, ignoreGoverned));
        }
        return result;
    }


    /**
     * Sets governance process for the artifact. If the artifact is not governed, it will start
     * governance.
     *
     * @param uuid            uuid of the artifact to set the process
     * @param process         the process to set for the artifact
     * @param ignoreGoverned  do not set process, but return GOVERNED if the artifact is already governed
     * @return Result of the action for the artifact (see {@link GovernanceResult}).
     */
    private GovernanceResult setGovernanceProcessWithResult(Uuid uuid, GovernanceProcess process, boolean ignoreGoverned) {
        
        // Existence is checked before write permission, so a deleted artifact reports
        // ARTIFACT_DELETED rather than NO_WRITE_PERMISSION.
        if (!repository.existsArtifact(uuid)) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.ARTIFACT_DELETED);
        }
        if (!lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(uuid)) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.NO_WRITE_PERMISSION);
        }

        GovernanceRecord record = governancePrivateApi.getGovernanceRecord(uuid);
        // With no stage given, validation tests the current stage of a governed artifact, or the
        // process's first state otherwise.
        GovernanceResult result = validateBeforeSettingProcess(uuid, process, ignoreGoverned, record, null);
        if (result != null) {
            return result;
        }

        if (record != null && record.isGoverned()) {

            try {
                // Keeps the artifact's current stage under the new process; false becomes FAILURE.
                boolean done = changeGovernanceProcess(uuid, process);
                if (done) {
                    return checkProcessWasSet(uuid, process);
                } else {
                    return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
                }
            } catch (LifecycleException e) {
                logger.error("Error during setting governance process on artifact.", e);
                return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
            }
            
        } else {

            try {
                // An ungoverned artifact is governed under the process, and the stored record is
                // then checked for that process.
                manageGovernanceApi.governArtifact(uuid, process.getId());
                return checkProcessWasSet(uuid, process);
            } catch (LifecycleException e) {
                logger.error("Error during starting governance on artifact (as part of setting process).", e);
                return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
            }

        }
    }

    /**
     * Returns null when the change may go ahead, or a result code. The checks run in a fixed order
     * that decides which code wins: a governed record with ignoreGoverned true that is also in
     * transition returns GOVERNED, and an inapplicable process returns NOT_COMPATIBLE before any
     * governance state is looked at.
     */
    private GovernanceResult validateBeforeSettingProcess(Uuid uuid, GovernanceProcess process, boolean ignoreGoverned, GovernanceRecord record, Category stage) {
        if (process == null) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
        }
        ArtifactBase artifact = repository.getArtifact(uuid);
        if (artifact == null) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.ARTIFACT_DELETED);
        }
        // get stage(category) which will be used in process
        Category targetStage;
        // Example: stage null with a governed record tests the record's current state; stage null
        // without one tests the state of the process's first entry.
        if (stage == null) {
            if (record != null && record.isGoverned()) {
                targetStage = record.getState();
            } else {
                // if only process was specified, then use first state
                targetStage = process.getStates().get(0).getState();
            }
        } else {
            targetStage = stage;
        }
        //check if the process is applicable for the artifact
        if (!processPrivateApi.checkProcessApplicableForArtifact(artifact, process, targetStage)) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.NOT_COMPATIBLE);
        }
        // ignoreGoverned leaves governed artifacts as they are and reports GOVERNED with their
        // record.
        if (ignoreGoverned && record != null && record.isGoverned()) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.GOVERNED, record);
        }
        if (record != null && record.getInTransition()) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.IN_TRANSITION, record);
        }
        if (record != null && record.isGoverned() && !record.isRoot()){
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.SECONDARY_ARTIFACT, record);
        }
        return null;
    }


    /**
     * Reads the record again after the change and reports SUCCESS only when its process id equals
     * the requested process's id; the process must have an id, since getId() is dereferenced.
     */
    private GovernanceResult checkProcessWasSet(Uuid uuid, GovernanceProcess process) {
        GovernanceRecord record = governancePrivateApi.getGovernanceRecord(uuid);
        if (record == null) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
        }
        Long processId = record.getProcessId();
        if (process.getId().equals(processId)) {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.SUCCESS);
        } else {
            return new GovernanceResult(uuid, GovernanceResult.ResultCode.FAILURE);
        }
    }


    /**
     * Each state must have an owner, a read-only principal or a read-write principal; the first
     * state with none of them throws, naming the process and the state.
     */
    private void validateSecurity(GovernanceProcess process) {
        for (GovernanceState state : process.getStates()) {
            boolean isOwnerSet = state.getPrincipalOwner() != null;
            boolean isROSet = !state.getPrincipalsWithReadOnlyAccess().isEmpty();
            boolean isRWSet = !state.getPrincipalsWithReadWriteAccess().isEmpty();
            if (!isOwnerSet && !isROSet && !isRWSet) {
                L10nLifecycle reason = new L10nLifecycle("process.invalidStateSecurity");
                reason.arg(process.getName());
                reason.arg(state.getState().getName());
                throw new LifecycleException(reason);
            }
        }
    }


}
