/*
 * Governs and ungoverns repository artifacts and removes their governance data, all inside a
 * required read-write Spring transaction. Governing checks that the process accepts the artifact
 * type and evaluates the artifact. It then loads or creates the artifact's GovernanceRecord and
 * hands off to GovernancePrivateApi.governInternal at the process's first state. Default
 * governance picks the artifact's default process and flags the saved record as default. The
 * ungovern paths cancel a pending approval when the user may, then delegate to
 * GovernancePrivateApi. A per-thread set of UUIDs lets callers suppress default governance for
 * chosen artifacts. The batch methods report each artifact's outcome as a GovernanceResult code.
 */
package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.GovernanceResult.ResultCode;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.audit.LifecycleGovernaceEvent;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.events.EventHandlerRelationHolder;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluationPrivateManager;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluationResult;
import com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator.ArtifactIsNotDeleted;
import com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator.GovernanceRecordNotExists;
import com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator.UserHasWritePermission;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-level setting: each public method called through the Spring proxy joins the caller's
 * transaction or starts a new read-write one.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ManageGovernanceApiImpl implements ManageGovernanceApi, ManageGovernancePrivateApi {

	@Autowired
	private ManageApprovalApi manageApprovalApi;

	@Autowired
	private ApprovalApi approvalApi;

    /**
     * For specifying if default governance should be skipped on artifact or not.
     */
    private ThreadLocal<Set<Uuid>> defaultGovernanceOmittedArtifactsUuids = new ThreadLocal<Set<Uuid>>() {
        // Each thread starts with its own empty set, so skips recorded with skipDefaultGovernance
        // affect only the thread that made them. They stay on that thread until
        // allowDefaultGovernance removes them.
        protected java.util.Set<Uuid> initialValue() {
            return new HashSet<Uuid>();
        };
    };

    private static final Log logger = LogFactory.getLog(ManageGovernanceApiImpl.class);

    @Autowired
    private GovernancePrivateApi governancePrivateApi;
    
	@Autowired
    private LifecycleDao lifecycleDao;

	@Autowired
	private ApprovalPrivateApi approvalPrivateApi;

	@Autowired
	private RepositoryService repository;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private ProcessPrivateApi processPrivateApi;

    @Autowired
    private GovernanceEvaluationPrivateManager governanceEvaluationManager;

    @Autowired(required = true)
    private EventFactory eventFactory;

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi#removeGovernanceData(Uuid)
     */
    public void removeGovernanceData(Uuid artifactUuid) {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing governance data for artifact uuid " + artifactUuid + ".");
		}
		// The debug message is built before this check, so a null uuid is logged as "null" and
		// then fails with IllegalArgumentException.
		Validate.notNull(artifactUuid, "Artifact uuid must not be null.");
		GovernanceRecord governanceRecord = lifecycleDao.getGovernanceRecord(artifactUuid);
		// A missing record means there is nothing to remove, so the method returns quietly;
		// calling it twice for one artifact is harmless because the second call finds no record.
		if (governanceRecord == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("There is no governance record for artifact uuid " + artifactUuid + ".");
			}
			return;
		}

        // Ungoverning runs first, while the record still exists, because processUngovernArtifact
        // rereads it and looks up its root record; runtime data and then the record are removed
        // afterwards.
        if (governanceRecord.isGoverned()) {
            processUngovernArtifact(governanceRecord);
        }

		governancePrivateApi.removeRuntimeData(governanceRecord);
		lifecycleDao.removeGovernanceRecord(artifactUuid);
	}

	private void processUngovernArtifact(GovernanceRecord governanceRecord) {
		// The caller's record is replaced by the one getRecordAndCheckConcurrency returns, and all
		// later steps use that returned copy.
		governanceRecord = lifecycleDao.getRecordAndCheckConcurrency(governanceRecord);
		GovernanceRecord rootGovernanceRecord = lifecycleDao.getGovernanceRecord(governanceRecord
				.getRootArtifactUuid());
		// Promotion is cancelled on the root artifact's record, not on this artifact's, and only
		// when that root record exists and is governed; the artifact itself is ungoverned
		// afterwards.
		if (rootGovernanceRecord != null && rootGovernanceRecord.isGoverned()) {
			approvalPrivateApi.cancelPromotionInternal(rootGovernanceRecord);
		}
		governancePrivateApi.ungovernArtifactInternal(governanceRecord.getArtifactUuid());
	}
	
    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi#processUngovernArtifactOnDeletion(Uuid)
     */
	public void processUngovernArtifactOnDeletion(Uuid artifactUuid) {
		if (logger.isDebugEnabled()) {
			logger.debug("Processing ungovern artifact on deletion for artifact uuid " + artifactUuid + ".");
		}
		Validate.notNull(artifactUuid, "Artifact uuid must not be null.");
		GovernanceRecord governanceRecord = lifecycleDao.getGovernanceRecord(artifactUuid);

		// Deleting an unknown or ungoverned artifact needs no ungovern step, so the method returns
		// before any concurrency check.
		if ((governanceRecord == null) || (!governanceRecord.isGoverned())) {

			if (logger.isDebugEnabled()) {
				logger.debug("There is no governance record for artifact uuid " + artifactUuid
						+ " or governance record is not governed.");
			}
			return;
		}
		// The concurrency check runs here and again at the start of processUngovernArtifact.
		governanceRecord = lifecycleDao.getRecordAndCheckConcurrency(governanceRecord);
		processUngovernArtifact(governanceRecord);
	}

	/**
	 * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi#handleArtifactUndelete(Uuid)
	 */
	public void handleArtifactUndelete(Uuid uuid) {
		// When several related governed records exist, only the first in the returned list is used
		// as the parent.
		List<GovernanceRecord> records = lifecycleDao.getRelatedGoverned(uuid);

		if (!records.isEmpty()) {
			// select first parent
			EventHandlerRelationHolder holder = new EventHandlerRelationHolder(records.get(0).getArtifactUuid(), uuid);
			List<Relation> relations = new LinkedList<Relation>();
			relations.add(holder);
			governancePrivateApi.governTransitivelyAlongRelations(relations);
		}
		// Runs even when no related governed record was found, so an undeleted artifact with no
		// governed relation can still receive its default process. When transitive governance did
		// apply, the record and evaluation checks in defaultGovernance decide what else happens.
		defaultGovernance(uuid);
	}

	/**
	 * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#governArtifact(Uuid, Long)
	 */
	public GovernanceRecord governArtifact(Uuid artifactUuid, Long processId) throws LifecycleException {
		// The artifact is loaded together with its relations before delegating to the object
		// overload.
		ArtifactBase artifact = repository.getArtifact(artifactUuid, ArtifactPartSelector.RELATIONS);
		GovernanceProcess process = processPrivateApi.getProcess(processId);
		return governArtifact(artifact, process);
	}

	/**
	 * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#governArtifact(ArtifactBase, GovernanceProcess)
	 */
	public GovernanceRecord governArtifact(ArtifactBase artifact, GovernanceProcess process) throws LifecycleException {
		// to ensure that this artifact is alowed by process to govern
		if (!governancePrivateApi.canGovernArtifact(artifact, process)) {
            // An ERROR audit event is fired before the exception, so the refused attempt is
            // recorded with the artifact UUID, its SDM name and the process base UUID.
            Event ae = eventFactory.createEvent(LifecycleGovernaceEvent.getBaseDescriptor(),
                    LifecycleGovernaceEvent.GOVERN, EventResult.ERROR, artifact.get_uuid().toString(),
                    new L10nLifecycle(
                            "audit_governance_started_failed_cannot_govern_type",
                            new Object[] {artifact.get_uuid(), artifact.get_artifactSdmName(),
                                    process.getBaseUuid() }).getString());
            EventDispatcher.fire(ae);
			throw new LifecycleException(new L10nLifecycle("cannot_govern_type").arg(artifact.get_artifactSdmName()));
		}

		// artifact must be exists and user must have write permission to artifact, but no condition
		governanceEvaluationManager.evaluateArtifact(artifact, true, true);

		// get first process state
		Category state = process.getStates().get(0).getState();

        // Returns an existing record or a new one; whether that record is already governed decides
        // between governing and failing.
        GovernanceRecord record = governancePrivateApi.createNewOrGetGovernanceRecord(artifact.get_uuid());

        // The start time is taken once here and passed to governInternal, so it marks when this
        // call began rather than when the state was written.
        Date governanceStarted = new Date();
        // An already governed artifact is rejected with already_governed instead of being governed
        // again.
        if (!record.isGoverned()) {
            return governancePrivateApi.governInternal(artifact, process, state, record, governanceStarted);
        } else {
            throw new LifecycleException(new L10nLifecycle("already_governed").arg(artifact.get_uuid()));
        }
	}

    /**
     * Loads the artifact without a part selector and delegates; handleArtifactUndelete reaches
     * default governance through this overload.
     */
    public void defaultGovernance(Uuid artifactUuid) {
        ArtifactBase artifact = repository.getArtifact(artifactUuid);
        defaultGovernance(artifact);
    }

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi#defaultGovernance(ArtifactBase)
     */
    public void defaultGovernance(ArtifactBase artifact) {
        // The process and record are looked up before the skip check, so they are read even for
        // artifacts that end up skipped.
        GovernanceProcess process = processPrivateApi.getDefaultProcessForArtifact(artifact);
        GovernanceRecord record = lifecycleDao.getGovernanceRecord(artifact.get_uuid());

        //skip atomatic governance if we have skipped it for current artifact
        if(!isAllowedDefaultGovernance(artifact.get_uuid())) {
            return;
        }

        //skip default governance if artifact isn't governable
        if ((record != null) && (!record.isGovernable())) {
            // Reached only for an existing record that is not governable; a null record falls
            // through to the evaluation below.
            return;
        }

        //evaluate artifact if it can be governed, default process exists and write persission to artifact exists
        if ((process != null) && governanceEvaluationManager.evaluateArtifact(artifact).getResult()) {
            // governArtifact repeats the type and evaluation checks and throws LifecycleException
            // if they fail or the artifact is already governed. Otherwise the returned record is
            // flagged as default and saved again.
            record = governArtifact(artifact, process);
            record.setDefaultGovernance(Boolean.TRUE);
            lifecycleDao.saveOrUpdateGovernanceRecord(record);
        }
    }

    public void defaultUngovernArtifactWithSubtree(Uuid artifactUuid) {
        ungovernArtifactWithSubtree(artifactUuid);
        // The record is read again after the ungovern step and saved with defaultGovernance set to
        // TRUE.
        GovernanceRecord record = governancePrivateApi.getGovernanceRecord(artifactUuid);
        record.setDefaultGovernance(Boolean.TRUE);
        saveOrUpdateGovernanceRecord(record);
    }

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#ungovernArtifactWithSubtree(Uuid)
     */
	public void ungovernArtifactWithSubtree(Uuid artifactUuid) {
        // Permission is checked before anything else. A refusal fires an ERROR audit event and
        // throws LifecycleIllegalAccessException, which ungovernArtifactWithResult maps to
        // NO_WRITE_PERMISSION.
        if(!lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(artifactUuid)) {
            Event ae = eventFactory.createEvent(LifecycleGovernaceEvent.getBaseDescriptor(),
                    LifecycleGovernaceEvent.UNGOVERN, EventResult.ERROR, artifactUuid.toString(),
                    new L10nLifecycle(
                            "cannot_ungovern_user_has_not_write").arg(artifactUuid).getString());
            EventDispatcher.fire(ae);
            throw new LifecycleIllegalAccessException(new L10nLifecycle("cannot_ungovern_user_has_not_write").arg(artifactUuid));
        }

		GovernanceRecord record = governancePrivateApi.getGovernanceRecord(artifactUuid);
        // For an artifact in transition, the approval is cancelled first when the user is allowed
        // to cancel it; otherwise the same access exception is thrown with the write-permission
        // message.
        if (record.getInTransition()) {
            if (!approvalApi.canCancelApprovalRequest(record)) {
                throw new LifecycleIllegalAccessException(new L10nLifecycle("cannot_ungovern_user_has_not_write").arg(artifactUuid));
            }
            manageApprovalApi.cancelApproval(record);
        }

		// Runs after the optional approval cancel, so it checks the record as that cancel left it,
		// and ungovernArtifactInternal runs only after this check.
		governancePrivateApi.checkGovernedAndNotInTransition(artifactUuid);
		governancePrivateApi.ungovernArtifactInternal(artifactUuid);
	}

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#saveOrUpdateGovernanceHistoryRecord(GovernanceHistoryRecord)
     */
    
    public void saveOrUpdateGovernanceHistoryRecord(GovernanceHistoryRecord record) {
		if (logger.isDebugEnabled()) {
			logger.debug("Save or update governance history record " + record + ".");
		}

        // Delegates straight to the DAO; the record is saved as passed, with no validation here.
        lifecycleDao.saveOrUpdateGovernanceHistoryRecord(record);
	}

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#saveOrUpdateGovernanceRecord(GovernanceRecord)
     */
    
	public void saveOrUpdateGovernanceRecord(GovernanceRecord record) {
		if (logger.isDebugEnabled()) {
			logger.debug("Save or update governance record " + record + ".");
		}
		lifecycleDao.saveOrUpdateGovernanceRecord(record);
	}

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#allowDefaultGovernance(Uuid)
     */
    public void allowDefaultGovernance(Uuid artifactUuid) throws LifecycleException {
        // Removing a UUID that was never skipped on this thread throws artifact_wasnt_skipped, so
        // each allow must follow a skip; a second allow after one skip throws.
        if(defaultGovernanceOmittedArtifactsUuids.get().contains(artifactUuid)) {
            defaultGovernanceOmittedArtifactsUuids.get().remove(artifactUuid);
        } else {
            throw new LifecycleException(new L10nLifecycle("artifact_wasnt_skipped").arg(artifactUuid));
        }
    }

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#skipDefaultGovernance(Uuid)
     */
    public void skipDefaultGovernance(Uuid artifactUuid) {
        // The set ignores duplicates, so skipping twice and then allowing once re-enables default
        // governance for that UUID.
        defaultGovernanceOmittedArtifactsUuids.get().add(artifactUuid);
    }

    /**
     * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernancePrivateApi#isAllowedDefaultGovernance(Uuid)
     */
    public boolean isAllowedDefaultGovernance(Uuid artifactUuid) {
        // Only this thread's skip set is consulted, so an artifact skipped on another thread
        // counts as allowed here.
        return ! defaultGovernanceOmittedArtifactsUuids.get().contains(artifactUuid);
    }

	/**
	 * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#governArtifacts(List)
	 */
	public List<GovernanceResult> governArtifacts(List<Uuid> uuids) {
		ArrayList<GovernanceResult> resultList = new ArrayList<GovernanceResult>();
		// Produces one result per input UUID in input order. A LifecycleException thrown by
		// governArtifact inside defaultGovernanceWithResult is not caught, so it ends the loop.
		for (Uuid uuid : uuids) {
			resultList.add(defaultGovernanceWithResult(uuid));
		}
		return resultList;
	}

	/**
	 * Governs given artifact and returns result of the operation. If artifact
	 * was already governed return not governable governance result.
	 * 
	 * @param uuid
	 *            Uuid of artifact where to governance should be performed.
	 */
	public GovernanceResult defaultGovernanceWithResult(Uuid uuid) {
		GovernanceRecord record = lifecycleDao.getGovernanceRecord(uuid);
		// An existing record that is not governable is reported as GOVERNED before the artifact is
		// even loaded.
		if ((record != null) && (!record.isGovernable())) {
			return new GovernanceResult(uuid, ResultCode.GOVERNED);
		}

		ArtifactBase artifact = repository.getArtifact(uuid);

		// A null artifact from the repository gets the same ARTIFACT_DELETED code as one that
		// fails the ArtifactIsNotDeleted evaluator below.
		if (artifact == null) {
			return new GovernanceResult(uuid, ResultCode.ARTIFACT_DELETED);
		}

		GovernanceProcess process = processPrivateApi.getDefaultProcessForArtifact(artifact);

		if (process == null) {
			return new GovernanceResult(uuid, ResultCode.NO_DEFAULT_PROCESS);
		}

        //evaluate artifact if it can be governed, default process exists and write persission to artifact exists
		GovernanceEvaluationResult evaluationResult = governanceEvaluationManager.evaluateArtifact(artifact);

		// Evaluator results are checked in a fixed order: write permission, then deletion, then an
		// existing record. For example, an already governed artifact without write access reports
		// NO_WRITE_PERMISSION, not GOVERNED.
		if (!evaluationResult.getResultForEvaluator(UserHasWritePermission.class)) {
			return new GovernanceResult(uuid, ResultCode.NO_WRITE_PERMISSION);
		}

        if (!evaluationResult.getResultForEvaluator(ArtifactIsNotDeleted.class)) {
            return new GovernanceResult(uuid, ResultCode.ARTIFACT_DELETED);
        }

        if (!evaluationResult.getResultForEvaluator(GovernanceRecordNotExists.class)) {
            return new GovernanceResult(uuid, ResultCode.GOVERNED);
        }
        
		// Any other failing evaluator shows up only in the overall result and is reported as
		// NOT_ALLOWED.
		if (!evaluationResult.getResult()) {
            return new GovernanceResult(uuid, ResultCode.NOT_ALLOWED);
		}

        //check, if governance hasn't already been intentionally omited for this artifact
        if(!isAllowedDefaultGovernance(uuid)) {
            // A thread-level skip also yields NOT_ALLOWED and is checked only after all
            // evaluations, so the result code does not tell it apart from a failed evaluation.
            return new GovernanceResult(uuid, ResultCode.NOT_ALLOWED);
        }

		// governArtifact repeats canGovernArtifact and the evaluation, and its LifecycleException
		// is not caught here.
		record = governArtifact(artifact, process);
		record.setDefaultGovernance(Boolean.TRUE);
		lifecycleDao.saveOrUpdateGovernanceRecord(record);

		GovernanceResult result = new GovernanceResult(uuid);
		// Success is judged by rereading the record through governancePrivateApi, not by the
		// record returned above: governed means SUCCESS, and null or ungoverned means FAILURE.
		result.setGovernanceRecord(governancePrivateApi.getGovernanceRecord(uuid));
		if ((result.getGovernanceRecord() != null) && (result.getGovernanceRecord().isGoverned())) {
			result.setResultCode(ResultCode.SUCCESS);
		} else {
			result.setResultCode(ResultCode.FAILURE);
		}
		return result;
	}

	/**
	 * @see com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi#ungovernArtifactsWithSubtree(List)
	 */
	public List<GovernanceResult> ungovernArtifactsWithSubtree(List<Uuid> uuids) {

		// Mirrors governArtifacts, producing one result per UUID in input order.
		ArrayList<GovernanceResult> result = new ArrayList<GovernanceResult>();
		for (Uuid uuid : uuids) {
			result.add(ungovernArtifactWithResult(uuid));
		}

		return result;
	}

	/**
	 * Ungovern artifact and return result of this operation as
	 * GovernanceResult.
	 */
	private GovernanceResult ungovernArtifactWithResult(Uuid uuid) {
		GovernanceRecord record = governancePrivateApi.getGovernanceRecord(uuid);

		// check if is governed
		if ((record == null) || (!record.isGoverned())) {
			// Checked before permissions, so a user without write access still gets NOT_GOVERNED
			// for an ungoverned artifact.
			return new GovernanceResult(uuid, ResultCode.NOT_GOVERNED, record);
		}

		// check if user has right to change artifact
		if (!lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(uuid)) {
			return new GovernanceResult(uuid, ResultCode.NO_WRITE_PERMISSION);
		}

		// check if is in transition
		if (record.getInTransition()) {
			if (!approvalApi.canCancelApprovalRequest(record)) {
				return new GovernanceResult(uuid, ResultCode.IN_TRANSITION, record);
			}
			// cancel approval
			manageApprovalApi.cancelApproval(record);
		}

		// Permission failures become NO_WRITE_PERMISSION, and any other LifecycleException becomes
		// FAILURE; other exception types are not caught.
		try {
			ungovernArtifactWithSubtree(uuid);
		} catch (LifecycleIllegalAccessException e) {
			logger.error("User does not have write permission to ungovern artifact.", e);
			return new GovernanceResult(uuid, ResultCode.NO_WRITE_PERMISSION);
		} catch (LifecycleException e) {
			logger.error("Error during ungovern artifact.", e);
			return new GovernanceResult(uuid, ResultCode.FAILURE);
		}

		// check result of operation
		GovernanceResult result = new GovernanceResult(uuid);
        // Success is decided by rereading the record: if it still reports governed, the ungovern
        // did not take effect, while a null or ungoverned record counts as SUCCESS.
        result.setGovernanceRecord(governancePrivateApi.getGovernanceRecord(uuid));
		if ((result.getGovernanceRecord() != null) && result.getGovernanceRecord().isGoverned()) {
			// ungovernance FAILED
			result.setResultCode(ResultCode.FAILURE);
		} else {
			// ungovernance OK
			result.setResultCode(ResultCode.SUCCESS);
		}

		return result;

	}
}
