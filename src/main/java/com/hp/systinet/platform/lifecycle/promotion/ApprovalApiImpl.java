/*
 * Runs the approval lifecycle of a governed artifact tree: it checks whether an approval
 * (promotion) or rollback may start, finishes or cancels it, moves the tree to a next stage, and
 * reads approval history and runtime data. Each operation loads the flat forest of governance
 * records under a root artifact and applies the same step to every record, with automatic actions
 * around each step and lifecycle events fired afterwards. The records share state through their
 * in-transition flag, start-rollback flag, promotion uuid and last approved state/date/revision,
 * which promoteInternal, cancelPromotionInternal and nextStage read and update. After a promotion
 * or cancellation, runtime data is replicated into the resulting state, and a promotion may then
 * chain into nextStage.
 */
package com.hp.systinet.platform.lifecycle.promotion;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.process.dao.ProcessDao;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * ApprovalApi is used for promotion an rollback functionality
 */

@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
public class ApprovalApiImpl implements PromotionApi, ApprovalPrivateApi, ApprovalApi {

    private final static Log logger = LogFactory.getLog(ApprovalApiImpl.class);

    @Autowired
    private LifecycleDao lifecycleDao;
    @Autowired
    private ProcessPrivateApi processPrivateApi;
    @Autowired
    private ProcessDao processDao;
    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private RepositoryService repository;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    @Autowired
    private AutomaticActionRunner automaticActionRunner;

    @Autowired
    private LifecycleEventListenerManager lifecycleEventListenerManager;

    public boolean canStartApproval(GovernanceRecord rootGovernanceRecord) {
        // Approval can start only on a root record that is not already in transition and on whose
        // root artifact the current user may run governance operations; otherwise false is
        // returned without querying runtime data.
        if (!rootGovernanceRecord.getInTransition() && rootGovernanceRecord.isRoot() && lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(rootGovernanceRecord.getRootArtifactUuid())) {
            // Any runtime data the DAO reports as blocking the start of a promotion vetoes it; an
            // empty list means approval may start.
            List<RuntimeData> breaking = lifecycleDao.getBreakingPromotionStart(rootGovernanceRecord);
            return breaking.isEmpty();
        } else {
            return Boolean.FALSE;
        }
    }

    public List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactUuid) {
        return lifecycleDao.getHistoryData(artifactUuid, false, ApprovalHistoryRecord.class, "approvalStarted", false);
    }

   public List<Pair<ArtifactBase, ApprovalHistoryRecord>> getApprovalHistory(Uuid artifactUuid, ArtifactPartSelector artifactPartSelector) {
       // Pairs each stored revision of the artifact with its approval records; the approval list
       // holds finished records and the process list all process records, both fetched once and
       // filtered per revision in memory.
       List<ArtifactBase> artifactHistory = repository.getArtifactHistory(artifactUuid, artifactPartSelector);

       List<Pair<ArtifactBase, ApprovalHistoryRecord>> historyList = new LinkedList<>();
       List<ApprovalHistoryRecord> approvalHistoryRecordList = lifecycleDao.getHistoryData(artifactUuid, true, ApprovalHistoryRecord.class, null, true);
       List<GovernanceProcessHistoryRecord> processHistoryRecordList = lifecycleDao.getHistoryData(artifactUuid, false, GovernanceProcessHistoryRecord.class, null, true);

       for (ArtifactBase artifact : artifactHistory) {
           // A governed revision yields one pair per approval record whose approved revision
           // equals that revision, and nothing if none matches; a revision that was not governed
           // yields one pair with a null record, so ungoverned revisions still show in the
           // history.
           if (governancePrivateApi.wasGoverned(artifact, processHistoryRecordList, artifactHistory)) {
               if (wasApproved(artifact, approvalHistoryRecordList)) {
                   List<ApprovalHistoryRecord> list = getApprovalHistoryRecord(artifact, approvalHistoryRecordList);
                   for (ApprovalHistoryRecord approvalHistoryRecord : list) {
                       lifecycleCommonPrivateApi.addPairToList(historyList, artifact, approvalHistoryRecord);
                   }
               }
           } else {
               lifecycleCommonPrivateApi.addPairToList(historyList, artifact, null);
           }
       }

       return historyList;
   }

    public ApprovalHistoryRecord getLastApprovalHistoryRecord(Uuid artifactUuid) {
        return lifecycleDao.getLastApprovalHistoryData(artifactUuid, null);
    }

    public Category getRollbackStage(GovernanceRecord rootGovernanceRecord) {
        // With no last approved state, null is returned directly. Otherwise the state is offered
        // as a rollback target only if the DAO finds a matching history record created under the
        // same base process as the record's current process; a record from a replaced process, or
        // no record, gives null.
        if (rootGovernanceRecord.getLastApprovedState() != null) {
            ApprovalHistoryRecord ahr = lifecycleDao.getRollbackTargetStage(rootGovernanceRecord.getArtifactUuid(), rootGovernanceRecord.getLastApprovedState());
            if (ahr == null) {
                return null;
            }
            Uuid historyProcessUuid = ahr.getProcessUuid();
            Uuid currentProcessUuid = processPrivateApi.getProcess(rootGovernanceRecord.getProcessId()).getBaseUuid();
            if (!historyProcessUuid.equals(currentProcessUuid)) {
                return null;
            }
        }

        return rootGovernanceRecord.getLastApprovedState();
    }

    public boolean isRuntimeDataRequired(GovernanceRecord rootGovernanceRecord, Class<? extends RuntimeData> runtimeDataClass) {

        //if Artifact is not in transition so no runtimeData are required
        if (rootGovernanceRecord.getInTransition()) {
            List<RuntimeData> breaking = lifecycleDao.getBreakingPromotion(rootGovernanceRecord);
            for (RuntimeData rd : breaking) {
                if (runtimeDataClass.isInstance(rd)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean canPromote(GovernanceRecord rootGovernanceRecord) {
        // In rollback mode only pending ApprovalData blocks completion; in a normal promotion any
        // breaking runtime data does.
        if(rootGovernanceRecord.isStartRollback()){
            return !isRuntimeDataRequired(rootGovernanceRecord, ApprovalData.class);
        }
        List<RuntimeData> breaking = lifecycleDao.getBreakingPromotion(rootGovernanceRecord);
        return breaking.isEmpty();
    }

    //lastApprovedState and related informations are calculed here
    private void rollbackApproval(GovernanceRecord record) {
        ApprovalHistoryRecord previousApproved = findPreviousApprovedHistoryRecord(record.getArtifactUuid());

        if (previousApproved != null) {
            updateRecordLastApprovedValues(record, previousApproved.getApprovedState(), previousApproved.getApprovalStarted(), previousApproved.getApprovedRevision());
        } else {
            updateRecordLastApprovedValues(record, null, null, 0);
        }
    }

    //helper method for rollbackApproval
    private ApprovalHistoryRecord findPreviousApprovedHistoryRecord(Uuid artifactUuid) {
        // Walks the approved and rolled-back records in the order the DAO returns them with a
        // counter: APPROVED adds one, any other status subtracts one. Each record that brings the
        // counter to 1 is marked rolled back and saved; the first record that brings it to 2 is
        // returned. Example: statuses APPROVED, APPROVED give 1 (first marked rolled back) then 2
        // (second returned); APPROVED, ROLLBACKED, APPROVED, APPROVED give 1, 0, 1, 2, marking the
        // first and third and returning the fourth.
        List<ApprovalHistoryRecord> historyRecords = lifecycleDao.getApprovedOrRollbackedHistoryRecords(artifactUuid);
        if (!historyRecords.isEmpty()) {
            // Collapsing repeats first keeps duplicate consecutive approvals of one state from
            // counting twice toward the counter.
            removeMultipleApproveStatesConsecutively(historyRecords);

            int approvedCounter = 0;
            for (ApprovalHistoryRecord historyRecord : historyRecords) {
                approvedCounter += historyRecord.getStatus().equals(ApprovalHistoryRecord.ApprovalStatus.APPROVED) ? 1 : -1;
                if (approvedCounter == 1) {
                    updateHistoryRecordForRollback(historyRecord);
                }
                if (approvedCounter == 2) {
                    return historyRecord;
                }
            }
        }
        return null;
    }

    //helper method for rollbackApproval
    private void removeMultipleApproveStatesConsecutively(List<ApprovalHistoryRecord> records) {
        // Requires a non-empty list, since the first next() is unguarded; the caller checks this.
        // A record is removed when its approved state and status both equal those of the record
        // just before it.
        Iterator<ApprovalHistoryRecord> i = records.iterator();
        ApprovalHistoryRecord last = i.next();
        while (i.hasNext()) {
            ApprovalHistoryRecord current = i.next();
            if (last.getApprovedState().equals(current.getApprovedState()) && last.getStatus().equals(current.getStatus())) {
                i.remove();
            }
            // last moves forward even after a removal, so a run of equal records collapses to one:
            // A/APPROVED, A/APPROVED, A/APPROVED, B/APPROVED becomes A/APPROVED, B/APPROVED.
            last = current;
        }
    }

    //helper method for rollbackApproval
    private void updateHistoryRecordForRollback(ApprovalHistoryRecord historyRecord) {
        historyRecord.setRolledback(true);
        // The rolled-back flag is persisted at once, inside the surrounding transaction, rather
        // than when the governance record is saved.
        lifecycleDao.saveOrUpdateGovernanceHistoryRecord(historyRecord);
    }

    //helper method for rollbackApproval
    private void updateRecordLastApprovedValues(GovernanceRecord record, Category state, Date date, int revision) {
        record.setLastApprovedState(state);
        record.setLastApprovalDate(date);
        record.setLastApprovedRevision(revision);
    }

    public boolean canStartRollback(GovernanceRecord rootGovernanceRecord) {
        // Rollback can start only on a root record that is not in transition, sits in the very
        // state it was last approved in, and on whose root artifact governance operations are
        // permitted.
        return rootGovernanceRecord.isRoot()&& !rootGovernanceRecord.getInTransition() && rootGovernanceRecord.getState().equals(rootGovernanceRecord.getLastApprovedState())
                && lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(rootGovernanceRecord.getRootArtifactUuid());
    }

    private List<ApprovalHistoryRecord> getApprovalHistoryRecord(ArtifactBase artifact, List<ApprovalHistoryRecord> approvalRecordList) {
        // Returns the approval records whose approved revision equals the artifact's revision; an
        // empty list when none match.
        List<ApprovalHistoryRecord> list = new LinkedList<>();
        for (ApprovalHistoryRecord approvalHistoryRecord : approvalRecordList) {
            if (artifact.get_revision().equals(approvalHistoryRecord.getApprovedRevision())) {
                list.add(approvalHistoryRecord);
            }
        }
        return list;
    }

    //if artifact was really approved successfully
    private boolean wasApproved(ArtifactBase artifact, List<ApprovalHistoryRecord> approvalRecordList) {
        return getApprovalHistoryRecord(artifact, approvalRecordList) != null;
    }

    public boolean promoteInternal(GovernanceRecord rootGovernanceRecord) {
        // Only a root record may be promoted: its root artifact uuid must equal its own artifact
        // uuid, and it must be in transition, else a LifecycleException is thrown. A blocked
        // promotion returns false without changing anything.
        if (!rootGovernanceRecord.getRootArtifactUuid().equals(rootGovernanceRecord.getArtifactUuid())) {
            throw new LifecycleException(new L10nLifecycle("not_root_record"));
        }

        if (!rootGovernanceRecord.getInTransition()) {
            throw new LifecycleException(new L10nLifecycle("promote_not_in_transition"));
        }

        if (rootGovernanceRecord.getInTransition() && !canPromote(rootGovernanceRecord)) {
            return Boolean.FALSE;
        }

        // The flat forest holds the root and every governed artifact beneath it; all later steps
        // iterate this one list.
        List<GovernanceRecord> govRecords = governancePrivateApi.getGovernanceFlatForest(rootGovernanceRecord.getRootArtifactUuid());

        Uuid processUuid = processDao.getGovernanceProcessUuid(rootGovernanceRecord.getProcessId());
        // Captured before any record is promoted, so the post-promotion actions and runtime data
        // replication below receive the uuid that was in effect during this promotion.
        Uuid oldPromotionUuid = rootGovernanceRecord.getPromotionUuid();

        // Success actions run for every record before any state changes: PRE_PROMOTION_SUCCEEDED
        // for a promotion, ROLLBACK_SUCCEEDED for a rollback.
        for (GovernanceRecord record : govRecords) {
            if (!rootGovernanceRecord.isStartRollback()) {
                automaticActionRunner.execute(AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED, record);
            } else {
                automaticActionRunner.execute(AutomaticActionEvent.ROLLBACK_SUCCEEDED, record);
            }
        }

        // One timestamp is shared so every record in the tree finishes its promotion at the same
        // moment.
        Date finishPromotionDate = new Date();

        for (GovernanceRecord governanceRecord : govRecords) {
            if (governanceRecord.getInTransition()) {

                // In rollback mode the last approved values are recomputed before promote() is
                // called and saved together with the new history record.
                if (rootGovernanceRecord.isStartRollback()) {
                    //promotionData can be approved
                    rollbackApproval(governanceRecord);
                }
                ApprovalHistoryRecord historyRecord = governanceRecord.promote(finishPromotionDate, processUuid);
                lifecycleDao.saveHistoryAndGovernanceRecord(governanceRecord, historyRecord);
            }
        }

        //promotion is done here
        rootGovernanceRecord.setInTransition(Boolean.FALSE);

        for (GovernanceRecord record : govRecords) {
            if (!rootGovernanceRecord.isStartRollback()) {
                automaticActionRunner.execute(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, record, oldPromotionUuid);
            }
        }
        // Events go out after all records are saved and post-promotion actions have run; rollback
        // and promotion fire different event types.
        lifecycleCommonPrivateApi.fireEvents(govRecords, rootGovernanceRecord.isStartRollback()
                ? LifecycleEventType.ROLLBACK_FINISHED
                : LifecycleEventType.PROMOTION_FINISHED);
        // The governance state is read only after promotion completes, so runtime data is
        // replicated into the state the root actually ends up in.
        GovernanceState currentState = processPrivateApi.getActualGovernanceState(rootGovernanceRecord);
        //now is promotion finished and we now for sure what is current state
        for (GovernanceRecord governanceRecord : govRecords) {
            governancePrivateApi.replicateRuntimeData(governanceRecord, currentState, oldPromotionUuid);
        }

        if (!rootGovernanceRecord.getStartRollback()) {//BEWARE the order of operations here may be crucial
            // An automatic promotion chains straight into nextStage for the configured next state;
            // nextStage reloads the root by id and checks the move again, so it must come after
            // the records above have been saved.
            if (currentState != null && currentState.isAutomaticPromotable()) {
                nextStage(rootGovernanceRecord, currentState.getAutomaticPromotionNextState());
            }
        } else {
            // if it is in rollbackMode after finish all data that were related to rollback must be removed!
            for (GovernanceRecord governanceRecord : govRecords) {
                // After a finished rollback each record's manual task data is reset and its
                // rollback flag cleared.
                governancePrivateApi.resetManualTaskData(governanceRecord);
                governanceRecord.setStartRollback(false);
            }
        }
        return true;
    }

    /**
     * Builds runtime data for the record's current promotion: in normal mode from the promotion
     * definitions of the actual state, in rollback mode from the automatic-action definitions of
     * the last approved state. Each definition must also pass canCreateRuntimeData.
     */
    public void createAndSavePromotionData(GovernanceRecord record){
        List<StateDefinitionData> definitions = new ArrayList<>();

        if (!record.getStartRollback()) {
            definitions.addAll(getPromotionStateDefinitionData(record));
        } else {
            definitions.addAll(getRollbackStateDefinitionData(record));
        }

        for (StateDefinitionData definitionData : definitions) {
            createAndSavePromotionData(definitionData, record);
        }

        //updates allRuntimeData related to the governanceRecord with promotionUuid
        updateStateRelatedRuntimeDataWithPromotionUuid(record.getArtifactUuid(), record.getState(), record.getPromotionUuid());
    }


    private List<StateDefinitionData> getPromotionStateDefinitionData(GovernanceRecord record) {
        List<StateDefinitionData> result = new ArrayList<>();

        // Keeps only definitions flagged as promotion data that the governance API allows to be
        // created for this record.
        for (StateDefinitionData definitionData : processPrivateApi.getActualGovernanceState(record).getStateData()) {
            if (definitionData.isPromotionData() && governancePrivateApi.canCreateRuntimeData(record, definitionData)) {
                result.add(definitionData);
            }
        }
        return result;
    }

    //returns runtimeData which must be rolledback
    private List<StateDefinitionData> getRollbackStateDefinitionData(GovernanceRecord record) {
        List<StateDefinitionData> results = new ArrayList<>();
        // With no last approved state there is nothing to roll back to, and an empty list is
        // returned.
        if (record.getLastApprovedState() != null) {
            for (StateDefinitionData definitionData : processPrivateApi.getLastApprovedGovernanceState(record).getStateData()) {
                if ((isRollbackData(definitionData) && governancePrivateApi.canCreateRuntimeData(record, definitionData))) {
                    results.add(definitionData);
                }
            }
        }
        return results;
    }

    public void updateStateRelatedRuntimeDataWithPromotionUuid(Uuid artifactUuid, Category state, Uuid promotionUuid) {
        // Each runtime data item for the artifact in the given state gets the new promotion uuid
        // and is saved on its own.
        List<RuntimeData> allRuntimeData = governancePrivateApi.getRuntimeData(artifactUuid, state, RuntimeData.class);
        for(RuntimeData rd : allRuntimeData){
            rd.setPromotionUuid(promotionUuid);
            lifecycleDao.saveOrUpdateGovernanceData(rd);
        }
    }

    //creates runtimeData related to stateDefinitionData
    private void createAndSavePromotionData(StateDefinitionData stateDefinitionData, GovernanceRecord record) {
        RuntimeData promotionData = stateDefinitionData.createPromotionData(record);
        lifecycleDao.saveOrUpdateGovernanceData(promotionData);
    }

    private boolean isRollbackData(StateDefinitionData definitionData) {
        // Only automatic-action definitions that are also promotion data are recreated when a
        // rollback is requested.
        return (definitionData instanceof AutomaticActionDefinitionData && definitionData.isPromotionData());
    }

    /**
     * Rollback uses the same next stage logic
     */
    private boolean canStartNextState(GovernanceRecord rootRecord, Category nextState) {
        // Checks run in order, the first match wins: the target is the last approved state; the
        // target is the current state (a resubmit); the record is in rollback mode; or the record
        // is not in transition and the process lists the target as a next state. Example: in
        // transition, current S1, last approved S0, target S2, not rolling back gives false. The
        // first three branches allow the move even while in transition.
        Category currentState = rootRecord.getState();
        Category lastApprovedState = rootRecord.getLastApprovedState();
        if (nextState.equals(lastApprovedState)) {
            return true;
        } else if (nextState.equals(currentState)) {//all runtimeData should be replicated - resubmit
            return true;
        } else if (rootRecord.isStartRollback()) {//all runtimeData should be replicated - resubmit
            return true;
        } else if (!rootRecord.getInTransition() && processPrivateApi.stateInNextStates(rootRecord, nextState)) {
            return true;
        } else {
            return false;
        }

    }

    private boolean checkApprovedOrNextStage(GovernanceRecord rootRecord) {
        // True when the current state is the last approved one, or when the process lists the
        // current state among the next states of the last approved state; a last approved state
        // unknown to the process gives false.
        if (rootRecord.getState().equals(rootRecord.getLastApprovedState())) {
            return true;
        } else {
            GovernanceProcess process = processPrivateApi.getProcess(rootRecord.getProcessId());
            GovernanceState currentState = process.getState(rootRecord.getState());
            GovernanceState lastApprovedState = process.getState(rootRecord.getLastApprovedState());
            if (lastApprovedState != null) {
                for (GovernanceState nextGovernanceState : lastApprovedState.getNextStates()) {
                    if (currentState.equals(nextGovernanceState)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void nextStage(GovernanceRecord rootRecord, Category nextState) {
        // Reloads the root from the DAO by id, so the checks below use the persisted record rather
        // than the caller's copy, which may be stale, for example after promoteInternal.
        rootRecord = lifecycleDao.getGovernanceRecordById(rootRecord.getId());
        if (!rootRecord.isRoot()) {
            throw new LifecycleException(new L10nLifecycle("not_root_record"));
        }
        if (!canStartNextState(rootRecord, nextState)) {
            throw new LifecycleException(new L10nLifecycle("cannot_set_next_state")
                    .arg(rootRecord)
                    .arg(nextState));
        }

        List<GovernanceRecord> govRecords = governancePrivateApi.getGovernanceFlatForest(rootRecord.getArtifactUuid());
        List<Uuid> govUuids = new ArrayList<>(govRecords.size());

        // LEAVING_STAGE runs for every record whose state differs from the target, and for all of
        // them before any record is changed.
        for (GovernanceRecord record : govRecords) {
            govUuids.add(record.getArtifactUuid());

            if (!record.getState().equals(nextState)) {
                automaticActionRunner.execute(AutomaticActionEvent.LEAVING_STAGE, record);
            }
        }
        Date nextStateStarted = new Date();
        for (GovernanceRecord governanceRecord : govRecords) {
            // Computed before changeNextState, which overwrites the state; re-entering the same
            // stage skips the entering and idle actions below.
            boolean enteringSameStage = governanceRecord.getState().equals(nextState);
            governanceRecord.changeNextState(nextState, nextStateStarted);

            // Listeners see each record after its state has changed but before its new runtime
            // data is created and saved.
            lifecycleEventListenerManager.callEventListeners(LifecycleEventType.NEXT_STAGE_SELECTED, governanceRecord);

            //create data that are required for new state
            if (governancePrivateApi.needCreateRuntimeData(governanceRecord)) {
                // Runtime data required by the new state is created only when the governance API
                // reports it is needed, then the record is saved.
                governancePrivateApi.createRuntimeData(governanceRecord);
            }

            lifecycleDao.saveOrUpdateGovernanceRecord(governanceRecord);

            if (!enteringSameStage) {
                automaticActionRunner.execute(AutomaticActionEvent.ENTERING_STAGE, governanceRecord);
                automaticActionRunner.execute(AutomaticActionEvent.STAGE_IDLE, governanceRecord);
            }
        }
    }

    public Set<Category> getAllowedNextStages(GovernanceRecord record) {
        // Returns null, not an empty set, while a promotion is in progress.
        if (record.getInTransition()) {
            return null;
        } else {
            GovernanceProcess process = processPrivateApi.getProcess(record.getProcessId());
            GovernanceState currentState = process.getState(record.getState());
            Set<Category> allNextStatesCategories = currentState.getNextStatesCategories();

            // An approved state offers all of its next stages. An unapproved one offers only
            // stages whose transition is ANYTIME and that also appear in the state's next-stage
            // categories; example: next stages A (ANYTIME) and B (no transition) give {A}.
            if (record.isStateApproved()) {
                return allNextStatesCategories;
            } else {//if !record.isStateApproved()
                Set<Category> nextStatesCategories = new HashSet<>();
                for (NextStage nextStage : currentState.getNextStatesDefinitions()) {
                    if (nextStage.getTransition() != null && nextStage.getTransition().equals(NextStage.StageTransition.ANYTIME)) {
                        if (allNextStatesCategories.contains(nextStage.getCategory())) {
                            nextStatesCategories.add(nextStage.getCategory());
                        }
                    }
                }

                return nextStatesCategories;
            }
        }
    }

    public void cancelPromotionInternal(GovernanceRecord rootGovernanceRecord) {
        // Cancelling a record that is not in transition is a silent no-op.
        if (!rootGovernanceRecord.getInTransition()) {
            return; //not in transition
        }
        Uuid oldPromotionUuid = rootGovernanceRecord.getPromotionUuid();
        List<GovernanceRecord> govRecords = governancePrivateApi.getGovernanceFlatForest(rootGovernanceRecord.getArtifactUuid());
        Uuid processUuid = processDao.getGovernanceProcessUuid(rootGovernanceRecord.getProcessId());
        // The current user's name and one shared date are written into every cancellation history
        // record.
        String userName = SecurityContext.current().getName();
        Date cancellationDate = new Date();

        for (GovernanceRecord record : govRecords) {
            if (rootGovernanceRecord.isStartRollback()) {
                automaticActionRunner.execute(AutomaticActionEvent.ROLLBACK_CANCELLED, record);
            } else {
                automaticActionRunner.execute(AutomaticActionEvent.PROMOTION_CANCELLED, record);
            }
        }

        // The state is read before the records are cancelled and then used to replicate runtime
        // data for every record in the tree, including records not in transition.
        GovernanceState currentState = processPrivateApi.getActualGovernanceState(rootGovernanceRecord);

        for (GovernanceRecord gr : govRecords) {
            if (gr.getInTransition()) {
                // Only records still in transition get a cancellation history record, saved
                // together with the updated governance record.
                ApprovalHistoryRecord historyRecord = gr.promotionCancelled(cancellationDate, userName, processUuid);
                lifecycleDao.saveHistoryAndGovernanceRecord(gr, historyRecord);
            }
            governancePrivateApi.replicateRuntimeData(gr, currentState, oldPromotionUuid);
        }

        lifecycleCommonPrivateApi.fireEvents(govRecords,
                rootGovernanceRecord.isStartRollback()
                        ?LifecycleEventType.ROLLBACK_CANCELLED
                        :LifecycleEventType.PROMOTION_CANCELLED);


        //if it is in rollbackMode after finish all data which was related to rollback must be removed!
        for (GovernanceRecord governanceRecord : govRecords) {
            // The rollback flag is cleared on every record after events have fired, so listeners
            // can still tell a cancelled rollback from a cancelled promotion.
            governanceRecord.setStartRollback(false);
        }
    }

    public Uuid getCurrentOrLastPromotionUuid(Uuid artifactUuid) {
        // A null uuid makes commons-lang Validate throw IllegalArgumentException.
        Validate.notNull(artifactUuid);
        Uuid promotionUuid = null;
        GovernanceRecord record = lifecycleDao.getGovernanceRecord(artifactUuid);
        // An unknown or ungoverned artifact gives null. A governed one returns its current
        // promotion uuid or, when none is set, that of its last approval history record, and only
        // when that record has an approved state.
        if (record != null && record.isGoverned()) {
            promotionUuid = record.getPromotionUuid();
            if (promotionUuid == null) {
                ApprovalHistoryRecord historyRecord = getLastApprovalHistoryRecord(artifactUuid);
                if (historyRecord != null && historyRecord.getApprovedState() != null) {
                    promotionUuid = historyRecord.getPromotionUuid();
                }
            }
        }
        return promotionUuid;
    }

    public <T extends RuntimeData> List<T> getApprovalData(Uuid artifactUuid, Uuid promotionUuid, Class<T> clazz) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting promotion related " + clazz + " data for artifact " + artifactUuid + " and promotion uuid " + promotionUuid + ".");
        }
        return lifecycleDao.getRuntimeData(artifactUuid, promotionUuid, clazz);
    }

    public <T extends GovernanceHistoryRecord> T getHistoryData(Long id, Class<T> clazz) {
        return lifecycleDao.getHistoryData(id, clazz);
    }

    @SuppressWarnings("unchecked")
    public <T extends GovernanceHistoryRecord> List<T> getHistoryData(Uuid artifactUuid, boolean finished, Class<T> clazz) {
        return lifecycleDao.getHistoryData(artifactUuid, finished, clazz, null, true);
    }

    public List<RuntimeData> getHistoricalFailedValidationRuntimeData(GovernanceRecord record) {
        return lifecycleDao.getHistoricalFailedValidationRuntimeData(record);
    }

    public ApprovalHistoryRecord getApprovalHistoryRecord(Uuid artifactUuid, Uuid promotionUuid) {
        return lifecycleDao.getApprovalHistoryRecord(artifactUuid, promotionUuid);
    }

    public List<ApprovalHistoryRecord> getApprovalHistoryRecords(String userName, Date endingDate, int maxResults) {
        return lifecycleDao.getApprovalHistoryRecords(userName, endingDate, maxResults);
    }

    public Map<Uuid, Set<RuntimeData>> getRuntimeDataForGovernanceTree(Uuid rootArtifactUuid, Uuid promotionUuid) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting runtime data for whole governance tree defined by root [" + rootArtifactUuid + "]" +
                    " and promotion uuid [" + promotionUuid + "].");
        }
        return lifecycleDao.getRuntimeDataForGovernanceTree(rootArtifactUuid, promotionUuid);
    }

    public boolean canCancelApprovalRequest(GovernanceRecord governanceRecord) {
        // Only a normal promotion in progress can be cancelled this way; a pending rollback is
        // excluded, and the user needs governance permission on the root artifact.
        if (governanceRecord.getInTransition() && !governanceRecord.isStartRollback() && lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(governanceRecord.getRootArtifactUuid())) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactUuid, Category state) {
        return lifecycleDao.getAllApprovalHistoryRecords(artifactUuid, state);
    }

}
