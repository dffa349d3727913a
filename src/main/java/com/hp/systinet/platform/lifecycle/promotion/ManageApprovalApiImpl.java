/*
 * Drives the promotion and rollback of a whole governance tree. Each entry point first resolves
 * and locks the tree's root record through lifecycleDao and then works on the flat list of the
 * tree's records. startApproval validates the root, stamps every record with one new promotion
 * uuid, runs automatic actions, rebinds manual-task validation data, fires events and hands over
 * to promoteInternal. startRollback only sets the root's rollback flag before reusing
 * startApproval. approvalFailed marks the records that are in transition as failed and gives every
 * record one aggregated lifecycle status.
 */
package com.hp.systinet.platform.lifecycle.promotion;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.audit.LifecyclePromotionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskApi;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.dao.ProcessDao;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring applies this to the public methods, so each one runs in a read-write transaction and
 * joins a transaction already open on the calling thread.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ManageApprovalApiImpl implements ManageApprovalApi, ManageApprovalPrivateApi {
	@Autowired
	private LifecycleDao lifecycleDao;
	@Autowired
	private GovernancePrivateApi governancePrivateApi;
	@Autowired
	private RepositoryService repository;
	/**
	 * Performs the promotion step itself, records promotion data and cancels promotions; this
	 * class only prepares the tree and delegates to it.
	 */
	@Autowired
	private ApprovalPrivateApi approvalPrivateApi;
	@Autowired
	private AutomaticActionRunner automaticActionRunner;
	@Autowired
	private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;
	@Autowired
	private ProcessPrivateApi processPrivateApi;
	@Autowired
	private ProcessDao processDao;
	@Autowired
	private EventFactory eventFactory;
	@Autowired
	private ManualTaskApi manualTaskApi;
	/**
	 * Fields are injected after construction, so none of them may be used in here.
	 */
	public ManageApprovalApiImpl() {
	}


	public void cancelApproval(GovernanceRecord governanceRecord) {
		// Permission is checked on the root artifact of the passed record's tree before any lock is
		// taken, so a refused user never holds the tree lock.
		if(!lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(governanceRecord.getRootArtifactUuid())) {
			throw new LifecycleIllegalAccessException(new L10nLifecycle("cannot_cancel_promotion_user_has_not_write")
                    .arg(governanceRecord.getRootArtifactUuid()));
		}


		// The passed record may be any record in the tree; the root is resolved and locked, and
		// the cancellation works on that root.
		GovernanceRecord  rootGovernanceRecord = lifecycleDao.getAndLockRootGovernanceRecord(governanceRecord);
		approvalPrivateApi.cancelPromotionInternal(rootGovernanceRecord);
	}

	public void approvalFailed(GovernanceRecord governanceRecord) {
        // Reloaded by id so the inTransition check sees the stored value rather than the caller's
        // copy; if no promotion is running, nothing happens, so a repeated call has no effect.
        governanceRecord = lifecycleDao.getGovernanceRecordById(governanceRecord.getId());
		if (!governanceRecord.getInTransition())
			return;
		
		GovernanceRecord  rootGovernanceRecord = lifecycleDao.getAndLockRootGovernanceRecord(governanceRecord);
		
		List<GovernanceRecord> govRecords = governancePrivateApi.getGovernanceFlatForest(rootGovernanceRecord.getArtifactUuid());
		Uuid processUuid = processDao.getGovernanceProcessUuid(rootGovernanceRecord.getProcessId());
		// Read once before the loops, so replicateRuntimeData gets the root's promotion uuid as it
		// was when failure handling began, even after records are saved.
		Uuid oldPromotionUuid = rootGovernanceRecord.getPromotionUuid();
		
		// The root's rollback flag selects the failed-action type for every record, including
		// records that are not in transition.
		for (GovernanceRecord record : govRecords) {
			if (rootGovernanceRecord.isStartRollback()) {
				automaticActionRunner.execute(AutomaticActionEvent.ROLLBACK_FAILED, record);
			} else {
				automaticActionRunner.execute(AutomaticActionEvent.PROMOTION_FAILED, record);
			}
		}
		
		// The state is read once before any record is changed, and the same value is passed to
		// every replicateRuntimeData call.
		GovernanceState currentState = processPrivateApi.getActualGovernanceState(rootGovernanceRecord);
		Date failureDate = new Date();
		
		// Starts as REJECTED and takes the first non-REJECTED status seen among records in
		// transition. For example, statuses REJECTED, A, B give A. If all are REJECTED, or no
		// record is in transition, the result stays REJECTED.
		LifecycleStatus status = LifecycleStatus.REJECTED;
		for (GovernanceRecord gr : govRecords) {
			if (gr.getInTransition()) {
				ApprovalHistoryRecord historyRecord = gr.promotionFailed(failureDate, processUuid);
				
				lifecycleDao.saveHistoryAndGovernanceRecord(gr, historyRecord);
				// The one-element list makes get(0) this record's status, queried after its failed
				// history has been saved.
				LifecycleStatus stat = governancePrivateApi.getLifecycleArtifactStatus(Collections.singletonList(gr.getArtifactUuid())).get(0);
				
				if (stat != LifecycleStatus.REJECTED && status==LifecycleStatus.REJECTED)
					status = stat;
			}
			// Runs for every record, whether in transition or not.
			governancePrivateApi.replicateRuntimeData(gr, currentState, oldPromotionUuid);
		}
		
		// Second pass: every record and its latest approval history entry get the same aggregated
		// status, so the whole tree reports one status.
		for (GovernanceRecord gr : govRecords) {
			ApprovalHistoryRecord historyRecord = lifecycleDao.getLastApprovalHistoryData(gr.getArtifactUuid(), null);
			gr.setLifecycleStatus(status);
			historyRecord.setLifecycleStatus(status);
			lifecycleDao.saveOrUpdateGovernanceRecord(gr);

			lifecycleDao.saveOrUpdateGovernanceHistoryRecord(historyRecord);
		}

		// Events fire only after all saves. The root's rollback flag is still set at this point,
		// so it picks the event type.
		lifecycleCommonPrivateApi.fireEvents(govRecords, rootGovernanceRecord.isStartRollback()?LifecycleEventType.ROLLBACK_FAILED:LifecycleEventType.PROMOTION_FAILED);
		// Cleared last because the choices above depend on the flag; these records are not saved
		// again in this method.
		for (GovernanceRecord record : govRecords) {
			record.setStartRollback(false);
		}
	}

    public void startRollback(GovernanceRecord rootGovernanceRecord) {
		// The rollback flag is saved on the locked root before startApproval, which locks it again
		// and reads isStartRollback to choose the rollback path in validation, automatic actions,
		// manual-task handling and events.
		rootGovernanceRecord  = lifecycleDao.getAndLockRootGovernanceRecord(rootGovernanceRecord);
        rootGovernanceRecord.setStartRollback(true);
		lifecycleDao.saveOrUpdateGovernanceRecord(rootGovernanceRecord);
		startApproval(rootGovernanceRecord);
    }

    public void startApproval(GovernanceRecord rootGovernanceRecord) {
		// We lock governance records for given tree structure before this operation
		// can be performed. From this point in time, this artifact paths will be locked until this operation is done.
		rootGovernanceRecord  = lifecycleDao.getAndLockRootGovernanceRecord(rootGovernanceRecord);
        // Do all kind of checking here and throw exceptions when unsatisfied
		validateStartPromotionParameters(rootGovernanceRecord);

		// The same record list is used for stamping, automatic actions and events, so all three
		// cover the same records.
		List<GovernanceRecord> govRecords = governancePrivateApi
				.getGovernanceFlatForest(rootGovernanceRecord.getArtifactUuid());

		// The artifact uuids are collected so that getArtifactBase loads every artifact in one
		// call instead of once per record.
		List<Uuid> govUuids = new ArrayList<Uuid>(govRecords.size());
		for (GovernanceRecord record : govRecords) {
			govUuids.add(record.getArtifactUuid());
		}
		Map<Uuid, ArtifactBase> uuidArtifactMap = lifecycleCommonPrivateApi.getArtifactBase(govUuids);

        // One uuid and one start date are shared by every record in the tree, which ties their
        // promotion data to a single promotion.
        Uuid promotionUuid = PropertiesUtil.newUuid();
        Date promotionStartDate = new Date();

        for (GovernanceRecord record : govRecords) {
            // startPromotion runs before createAndSavePromotionData, so the saved promotion data
            // reflects the updated record.
            record.startPromotion(uuidArtifactMap.get(record.getArtifactUuid()), promotionStartDate, promotionUuid, rootGovernanceRecord.isStartRollback());
            approvalPrivateApi.createAndSavePromotionData(record);
        }
        // Automatic actions start only after every record has been started. A rollback runs
        // ROLLBACK_STARTED alone; a promotion runs PROMOTION_STARTED and then VOTING_IDLE.
        for (GovernanceRecord governanceRecord : govRecords) {
			if (rootGovernanceRecord.isStartRollback()) {
				automaticActionRunner.execute(AutomaticActionEvent.ROLLBACK_STARTED, governanceRecord);
			} else {
				automaticActionRunner.execute(AutomaticActionEvent.PROMOTION_STARTED, governanceRecord);
				automaticActionRunner.execute(AutomaticActionEvent.VOTING_IDLE, governanceRecord);
			}
        }
		// reset validation data of manual tasks in the tree and bind it to the new promotion
		List<ManualTaskData> mtList = manualTaskApi.findManualTasksForTree(rootGovernanceRecord.getArtifactUuid(), rootGovernanceRecord.getState());
		for (ManualTaskData manualTaskData : mtList) {
			// Only tasks with no promotion uuid, or one equal to the uuid just generated, are
			// touched; tasks bound to an earlier promotion keep their data.
			if (manualTaskData.getPromotionUuid() == null || manualTaskData.getPromotionUuid().equals(promotionUuid)) {
				Set<ValidationRuntimeData> vrtd = manualTaskData.getValidation();
				if ( vrtd != null ) {
					for (ValidationRuntimeData validationRuntimeData : vrtd) {
						// Each validation entry is marked as not allowing promotion, attached to
						// the root record, bound to the new promotion uuid and then saved.
						validationRuntimeData.setCanPromote(false);
						validationRuntimeData.setGovernanceRecord(rootGovernanceRecord);
						validationRuntimeData.setPromotionUuid(promotionUuid);						
						governancePrivateApi.saveOrUpdateGovernanceData(validationRuntimeData);
					}
				}
			}				
		}
		lifecycleCommonPrivateApi.fireEvents(govRecords,
                rootGovernanceRecord.isStartRollback() ? LifecycleEventType.ROLLBACK_STARTED:LifecycleEventType.PROMOTION_STARTED);

		// Called last, after the started events; its boolean result is dropped here, whereas
		// approve returns it.
		approvalPrivateApi.promoteInternal(rootGovernanceRecord);
    }

	/**
	 * Promotion can't start when the record does not exist, is not governed,
	 * the user may not govern it, it is not a root record, a rollback is
	 * requested from a state that is not the last approved one, or some
	 * requirements in the tree are not satisfied. Each failure fires an audit
	 * event before the exception is thrown.
	 *
	 * @param rootGovernanceRecord
	 * @throws LifecycleException
	 */
	private void validateStartPromotionParameters(GovernanceRecord rootGovernanceRecord) throws LifecycleException {

		// The lock call may hand back null. The audit event then carries an empty artifact id
		// because no artifact is known.
		if (rootGovernanceRecord == null) {
			Event ae = eventFactory.createEvent(LifecyclePromotionEvent.getBaseDescriptor(), LifecyclePromotionEvent.PROMOTION_START, EventResult.ERROR, "",
					new L10nLifecycle("cannot_start_promotion_artifact_does_not_exist", new Object[0]).getString());
			EventDispatcher.fire(ae);
			throw new LifecycleException(new L10nLifecycle("cannot_start_promotion_artifact_does_not_exist"));
		}

		if (!rootGovernanceRecord.isGoverned()) {
			Event ae = eventFactory.createEvent(LifecyclePromotionEvent.getBaseDescriptor(), LifecyclePromotionEvent.PROMOTION_START, EventResult.ERROR,
					rootGovernanceRecord.getArtifactUuid().toString(), new L10nLifecycle("cannot_start_promotion_artifact_is_not_governed", rootGovernanceRecord.getArtifactUuid()).getString());
			EventDispatcher.fire(ae);
			throw new LifecycleException(new L10nLifecycle("cannot_start_promotion_artifact_is_not_governed").arg(rootGovernanceRecord.getArtifactUuid()));
		}

		// Permission is checked on the root artifact uuid. The audit event is fired before the
		// access exception is thrown, as with every other check here.
		if(!lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(rootGovernanceRecord.getArtifactUuid())) {
			Event ae = eventFactory.createEvent(LifecyclePromotionEvent.getBaseDescriptor(), LifecyclePromotionEvent.PROMOTION_START, EventResult.ERROR,
					rootGovernanceRecord.getArtifactUuid().toString(), new L10nLifecycle("cannot_start_promotion_user_has_not_write").arg(rootGovernanceRecord.getArtifactUuid()).getString());
			EventDispatcher.fire(ae);
            throw new LifecycleIllegalAccessException(new L10nLifecycle("cannot_start_promotion_user_has_not_write").arg(rootGovernanceRecord.getArtifactUuid()));
		}

        // We can start promotion only on root governance record.
        if (!rootGovernanceRecord.getRootArtifactUuid().equals(rootGovernanceRecord.getArtifactUuid())) {
            // Passes only when the record's root uuid equals its own artifact uuid; a child record
            // fails even though it belongs to a locked tree.
            Event ae = eventFactory.createEvent(LifecyclePromotionEvent.getBaseDescriptor(), LifecyclePromotionEvent.PROMOTION_START, EventResult.ERROR, rootGovernanceRecord.getArtifactUuid().toString(), new L10nLifecycle(
                    "audit_promotion_started_failed_not_root_record",
                    rootGovernanceRecord.getState().getVal(), rootGovernanceRecord.getArtifactUuid()).getString());
            EventDispatcher.fire(ae);
            throw new LifecycleException(new L10nLifecycle("not_root_record"));
        }

		// A rollback is allowed only when the current state equals the last approved state; a
		// normal promotion skips this check.
		if (rootGovernanceRecord.isStartRollback() && !rootGovernanceRecord.getState().equals(rootGovernanceRecord.getLastApprovedState())) {
            Event ae = eventFactory.createEvent(LifecyclePromotionEvent.getBaseDescriptor(), LifecyclePromotionEvent.PROMOTION_START, EventResult.ERROR, rootGovernanceRecord.getArtifactUuid().toString(), new L10nLifecycle(
                    "rollback_state_is_not_approved",
                    rootGovernanceRecord.getState().getVal(), rootGovernanceRecord.getArtifactUuid()).getString());
            EventDispatcher.fire(ae);
            throw new LifecycleException(new L10nLifecycle("rollback_state_is_not_approved"));
		}

		// All sub artifacts in the same tree structure must have satisfactions
		// and approvals.
		List<RuntimeData> breaking = lifecycleDao.getBreakingPromotionStart(rootGovernanceRecord);
		// Breaking runtime data is always queried but blocks only a promotion. A rollback goes
		// ahead even when requirements are unmet.
		if (!breaking.isEmpty() && !rootGovernanceRecord.isStartRollback()) {
			Event ae = eventFactory.createEvent(LifecyclePromotionEvent.getBaseDescriptor(), LifecyclePromotionEvent.PROMOTION_START, EventResult.ERROR, rootGovernanceRecord.getArtifactUuid().toString(), new L10nLifecycle(
					"audit_promotion_started_failed_unsatisfied_requirements",
					rootGovernanceRecord.getState().getVal(), rootGovernanceRecord.getArtifactUuid()).getString());
			EventDispatcher.fire(ae);
			// The list of breaking runtime data is passed as the argument to the exception
			// message.
			throw new LifecycleException(new L10nLifecycle("cannot_start_promotion").arg(breaking));
		}
	}

	public boolean approve(GovernanceRecord governanceRecord) {
		// Any record of the tree may be passed; the root is locked and promoteInternal decides the
		// boolean result.
		GovernanceRecord  rootGovernanceRecord = lifecycleDao.getAndLockRootGovernanceRecord(governanceRecord);
		return approvalPrivateApi.promoteInternal(rootGovernanceRecord);
	}
}
