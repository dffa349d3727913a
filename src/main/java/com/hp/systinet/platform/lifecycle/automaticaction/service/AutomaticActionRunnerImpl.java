/*
 * Runs the automatic actions configured for a governance record when a lifecycle event fires. The
 * public execute methods load or receive runtime data, cancel pending idle notifications on
 * stage-ending events, and group the runtimes whose trigger matches the event by action id. They
 * then run each group in the order given by the listing API. Pre-promotion events, or calls whose
 * call context requests it, run at once in the caller's transaction. Other events are deferred
 * until after the caller commits and then use fresh transactions. Each action runs under the admin
 * security context, is logged and audited, and has its execution status persisted.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.service;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.audit.LifecycleActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.automaticaction.dao.AutomaticActionDao;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.governance.domain.UnmodifiableGovernanceRecord;
import com.hp.systinet.platform.lifecycle.impl.ApprovalLockingController;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.platform.lifecycle.utils.AANotificationIdGenerator;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.pushnotification.api.dao.NotificationKey;
import com.hp.systinet.pushnotification.api.dao.NotificationType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every public method joins the caller's transaction or starts one, so when execute is called
 * through the Spring proxy a transaction is active for registering the after-commit
 * synchronization.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class AutomaticActionRunnerImpl implements AutomaticActionRunner {

    private static final Log logger = LogFactory.getLog(AutomaticActionRunnerImpl.class);

    /**
     * Events whose actions run inside the caller's transaction instead of after it commits;
     * runInTheSameTx consults this set first.
     */
    private static final Set<AutomaticActionEvent> IN_THE_SAME_TX_EVENTS;

    static {
        IN_THE_SAME_TX_EVENTS = EnumSet.of(AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED);
    }

    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    private AutomaticActionDao automaticActionDao;
    @Autowired
    private AutomaticActionListingApi automaticActionListingApi;
    @Autowired
    private ApprovalLockingController approvalLockingController;
    @Autowired
    private LifecycleDao lifecycleDao;
    @Autowired
    private ProcessApi processApi;
	@Autowired(required = true)
	private EventFactory eventFactory;
    /**
     * Builds the keys of delayed notifications, so the same key can be rebuilt here to cancel
     * them.
     */
    @Autowired
    private AANotificationIdGenerator idGenerator;
    /**
     * Admin context pushed around each action's code so that actions run with admin privileges
     * regardless of the calling user.
     */
    @Autowired
    @Qualifier("security.adminContext")
    private SecurityContext adminSecurityContext;
    /**
     * Read by runInTheSameTx, letting a caller force in-transaction execution for any event.
     */
    @Autowired
    private CallContext callContext;
    @Autowired
    private PushNotificationApi pushNotificationApi;

    /**
     * Loads every runtime-data row of the record and delegates; filtering by event happens in the
     * three-argument overload.
     */
    public void execute(AutomaticActionEvent event, GovernanceRecord record) {
        List<AutomaticActionRuntimeData> runtimes = automaticActionDao.getAutomaticActionRuntimeData(record);
        execute(event, record, runtimes);
    }

    public void execute(AutomaticActionEvent event, GovernanceRecord record, List<AutomaticActionRuntimeData> runtimeData) {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing automatic actions for artifact " + record.getArtifactUuid() + " for event " + event.name());
        }

        Map<String, List<AutomaticActionRuntimeData>> runtimesMap = new HashMap<String, List<AutomaticActionRuntimeData>>();
        // Cancellation runs for every runtime, not only those matching the event, so a stage
        // change clears idle timers of all configured actions.
        for (AutomaticActionRuntimeData eachRuntime : runtimeData) {
            deleteDelayedActions(event, record, eachRuntime);

            // Only runtimes configured for this exact event are kept. Several runtimes of one
            // action id share a list, for example two configurations of the same action give one
            // key with two entries.
            if (eachRuntime.getAutomaticActionConfiguration().getApplyWhen() == event) {
                List<AutomaticActionRuntimeData> addedActions = runtimesMap.get(eachRuntime.getAutomaticActionId());
                if (addedActions == null) {
                    addedActions = new ArrayList<AutomaticActionRuntimeData>();
                    runtimesMap.put(eachRuntime.getAutomaticActionId(), addedActions);
                }
                addedActions.add(eachRuntime);
            }
        }
        // The map's key set drives which metadata is fetched, and the returned order decides the
        // run order of the groups.
        List<AutomaticActionMetadata> metadata = automaticActionListingApi.getSortedListAutomaticActionMetadata(runtimesMap.keySet());
        scheduleAutomaticActionsExecution(event, record, metadata, runtimesMap);
    }

    /**
     * For LEAVING_STAGE, PROMOTION_CANCELLED, PROMOTION_FAILED and POST_PROMOTION_SUCCEEDED,
     * cancels the pending STAGE_IDLE notification and, when the generator yields an id, the
     * VOTING_IDLE one. Any other event leaves notifications untouched.
     */
    private void deleteDelayedActions(AutomaticActionEvent event, GovernanceRecord record, AutomaticActionRuntimeData eachRuntime) {
        switch(event) {
            case LEAVING_STAGE:
            case PROMOTION_CANCELLED:
            case PROMOTION_FAILED:
            case POST_PROMOTION_SUCCEEDED:
               String uniqueId = idGenerator.generateUniqueId(AutomaticActionEvent.STAGE_IDLE, eachRuntime.getAutomaticActionConfiguration(), record);
                NotificationKey key = new NotificationKey(NotificationType.LIFECYCLE, uniqueId);
                pushNotificationApi.cancelDelayedNotification(key);
                uniqueId = idGenerator.generateUniqueId(AutomaticActionEvent.VOTING_IDLE, eachRuntime.getAutomaticActionConfiguration(), record);
                if (uniqueId != null) {
                        key = new NotificationKey(NotificationType.LIFECYCLE, uniqueId);
                        pushNotificationApi.cancelDelayedNotification(key);
                }
            break;
        }
    }

    private void scheduleAutomaticActionsExecution(AutomaticActionEvent event, GovernanceRecord record,
                                                   List<AutomaticActionMetadata> metadata, Map<String, List<AutomaticActionRuntimeData>> runtimesMap) {
        // Nothing matched the event, so no runnable and no synchronization are created.
        if (runtimesMap.isEmpty()) {
            return;
        }

        // Same-transaction runs see and change the live record. The deferred path wraps it as
        // unmodifiable, and the actions then run only when the surrounding transaction commits; on
        // rollback they never run.
        if (runInTheSameTx(event)) {
            Runnable automaticActionRunner = createExecutionRunnable(event, record, metadata, runtimesMap);
            automaticActionRunner.run();
        } else {
            Runnable automaticActionRunner = createExecutionRunnable(event, new UnmodifiableGovernanceRecord(record), metadata, runtimesMap);
            TransactionSynchronizationManager.registerSynchronization(new RunnableTransactionSynchronization(new Runnable() {
                public void run() {
                    // By after-commit time the session still holds these entities. Evicting the
                    // record, each runtime and its configuration keeps later fresh transactions
                    // from reusing stale instances; performDatabaseChanges reloads runtime data by
                    // UUID for that reason.
                    AutomaticActionRunnerImpl.this.evictAllObjectFromSession(record, runtimesMap.values());
                    automaticActionRunner.run();
                }
            }));
        }
    }

    private void evictAllObjectFromSession(GovernanceRecord record, Collection<List<AutomaticActionRuntimeData>> runtimeDataLists) {
        lifecycleDao.evictEntityFromHibernateSession(record);
        for (List<AutomaticActionRuntimeData> eachList : runtimeDataLists) {
            for (AutomaticActionRuntimeData eachRuntimeData : eachList) {
                lifecycleDao.evictEntityFromHibernateSession(eachRuntimeData);
                lifecycleDao.evictEntityFromHibernateSession(eachRuntimeData.getAutomaticActionConfiguration());
            }
        }
    }

    /**
     * Checks its arguments when the runnable is built rather than when it runs, so a missing
     * argument fails in the caller's thread before anything is scheduled.
     */
    private Runnable createExecutionRunnable(final AutomaticActionEvent event, final GovernanceRecord record,
                                             final List<AutomaticActionMetadata> metadata, final Map<String, List<AutomaticActionRuntimeData>> runtimesMap) {
        Validate.notNull(event, "event");
        Validate.notNull(record, "recordId");
        Validate.notNull(metadata, "metadata");
        Validate.notNull(runtimesMap, "runtimesMap");
        return new Runnable() {
            public void run() {
                AutomaticActionRunnerImpl.this.executeAllAutomaticActions(event, record, metadata, runtimesMap);
            }
        };
    }

    /**
     * Outer loop follows the sorted metadata order; each action id's runtimes then run in the
     * order they were collected.
     */
    private void executeAllAutomaticActions(AutomaticActionEvent event, GovernanceRecord record, List<AutomaticActionMetadata> metadata, Map<String, List<AutomaticActionRuntimeData>> runtimesMap) {
        for (AutomaticActionMetadata aaMetadata : metadata) {
            for (final AutomaticActionRuntimeData aaRuntimeData : runtimesMap.get(aaMetadata.getId())) {
                // Null entries in a group are skipped rather than passed to executeOneAction.
                if (aaRuntimeData != null) {
                    executeOneAction(event, record, aaRuntimeData, aaMetadata);
                }
            }
        }
    }

    /**
     * Adapter that runs a Runnable from afterCommit and does nothing in every other callback, so
     * rollback or suspension triggers nothing.
     */
    private class RunnableTransactionSynchronization implements TransactionSynchronization {
        private final Runnable runnable;

        RunnableTransactionSynchronization(Runnable runnable) {
            this.runnable = runnable;
        }

        public void afterCommit() {
            runnable.run();
        }

        public void suspend() {
        }

        public void resume() {
        }

        public void flush() {
        }

        public void beforeCommit(boolean readOnly) {
        }

        public void beforeCompletion() {
        }

        public void afterCompletion(int status) {
        }
    }

    /**
     * Order matters: approval locking is relaxed before the action and restored in a finally. The
     * admin context is pushed and popped in a nested finally, so both are undone even if the
     * action's code throws past the barrier. Logging, auditing and persistence follow only after
     * that cleanup.
     */
    private void executeOneAction(final AutomaticActionEvent event, final GovernanceRecord record, final AutomaticActionRuntimeData runtimeData, final AutomaticActionMetadata aaMetadata) {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing automatic action with id " + runtimeData.getAutomaticActionId() + ".");
        }

        Throwable actionError = null;
        boolean updateTimecut;
        turnOffApprovalLock(event);
        try {
            setCorrectSecurityPrivilege();
            try {
                actionError = runAutomaticActionWithFaultBarrier(aaMetadata, event, runtimeData, record);
            } finally {
                cleanSecurityPrivilege();
            }
        } finally {
            // Re-enabling the lock also reports whether the action made an in-place change while
            // the lock was off, which decides the timecut update below.
            updateTimecut = cleanOffApprovalLocking(event);
        }

        logAutomaticExecutionResult(actionError, aaMetadata, record);
        auditAutomaticActionExecutionResult(actionError, aaMetadata, record, event);

        performDatabaseChanges(event, record, runtimeData, actionError, updateTimecut);
    }

    /**
     * In the deferred path the caller's transaction has already committed, so changes go into a
     * new transaction. The runtime data is re-read by base UUID because the passed instance was
     * evicted. If the row no longer exists, nothing is saved.
     */
    private void performDatabaseChanges(final AutomaticActionEvent event, final GovernanceRecord record, final AutomaticActionRuntimeData runtimeData, final Throwable actionError, final boolean updateTimecut) {
        if (runInTheSameTx(event)) {
            changePersistentData(record, runtimeData, actionError, updateTimecut);
        } else {
            TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus status) {
                    AutomaticActionRuntimeData freshRuntimeData = lifecycleDao.getRuntimeData(runtimeData.getBaseUuid(), AutomaticActionRuntimeData.class);
                    if (freshRuntimeData != null) {
                        changePersistentData(record, freshRuntimeData, actionError, updateTimecut);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * The timecut goes first, then the status is set on the runtime entity and the entity is
     * saved, so the saved row carries the new status.
     */
    private void changePersistentData(GovernanceRecord record, AutomaticActionRuntimeData runtimeData, Throwable actionError, boolean updateTimecut) {
        if (updateTimecut) {
            updateLifecycleTimecut(record);
        }
        saveExecutionStatus(runtimeData, actionError);
        saveChangesInAaRuntimeConfiguration(runtimeData);
    }

    /**
     * One timestamp is taken and applied to every governance record under the same root artifact,
     * so all of them share an identical promotion start time.
     */
    private void updateLifecycleTimecut(GovernanceRecord governanceRecord) {
        Date approvalStarted = new Date();
        List<GovernanceRecord> records = lifecycleDao.getGovernanceRecords(governanceRecord.getRootArtifactUuid());
        for (GovernanceRecord record: records) {
            record.setPromotionStarted(approvalStarted);
            lifecycleDao.saveOrUpdateGovernanceRecord(record);
        }
    }

    /**
     * Locking policy used while pre-promotion actions run: only in-place repository events pass.
     * The flag turns true on the first allowed event and never resets, marking that the action
     * changed the artifact.
     */
    private static class PrePromotionLockingPolicy implements ApprovalLockingController.LockingConfiguration {
        private boolean updateTimeCut = false;

        public boolean shouldAllow(RepositoryEvent event) {
            if (!event.isInPlace()) {
                return false;
            }
            updateTimeCut = true;
            return true;
        }
    }

    /**
     * Only PRE_PROMOTION_SUCCEEDED relaxes approval locking; other events run actions under the
     * normal lock.
     */
    private void turnOffApprovalLock(AutomaticActionEvent event) {
        if (event == AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED) {
            approvalLockingController.disableApprovalLocking(new PrePromotionLockingPolicy());
        }
    }

    private boolean cleanOffApprovalLocking(AutomaticActionEvent event) {
        if (event == AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED) {
            ApprovalLockingController.LockingConfiguration lockingConfig = approvalLockingController.enableApprovalLocking();
            // The returned configuration is cast to the policy installed by turnOffApprovalLock.
            // The result is true only if a configuration came back and at least one in-place
            // change passed it.
            return (lockingConfig != null) && ((PrePromotionLockingPolicy)lockingConfig).updateTimeCut;
        }
        return false;
    }

    /**
     * Must be paired with cleanSecurityPrivilege, because contexts form a stack and an unpopped
     * push would leave later work running as admin.
     */
    private void setCorrectSecurityPrivilege() {
        SecurityManagerImpl.instance().pushSecurityContext(adminSecurityContext);
    }

    private void cleanSecurityPrivilege() {
        SecurityManagerImpl.instance().popSecurityContext();
    }

    private void saveChangesInAaRuntimeConfiguration(AutomaticActionRuntimeData runtimeData) {
        lifecycleDao.saveOrUpdateGovernanceData(runtimeData);
    }

    /**
     * Success is logged at info level only when enabled; a failure is always logged at error level
     * with its throwable, naming the action and the artifact UUID.
     */
    private void logAutomaticExecutionResult(Throwable actionError, AutomaticActionMetadata aaMeta, GovernanceRecord governanceRecord) {
        if (actionError == null) {
            if (logger.isInfoEnabled()) {
                L10n localizedMessage = new L10nLifecycle("automatic_action_succeeded").arg(aaMeta.getName()).arg(governanceRecord.getArtifactUuid());
                logger.info(localizedMessage);
            }
        } else {
            L10n localizedMessage = new L10nLifecycle("automatic_action_failed").arg(aaMeta.getName()).arg(governanceRecord.getArtifactUuid());
            logger.error(localizedMessage, actionError);
        }
    }

    /**
     * Fires one audit event per action run, INFO on success and ERROR on failure. The message
     * arguments are the action name, the event, the record's state value and the process base
     * UUID, which also serves as the event's subject.
     */
    private void auditAutomaticActionExecutionResult(Throwable actionError, AutomaticActionMetadata aaMeta,
                                                     GovernanceRecord governanceRecord, AutomaticActionEvent event) {
        GovernanceProcess governanceProcess = processApi.getProcess(governanceRecord.getProcessId());
        if (actionError == null) {
            Event ae = eventFactory.createEvent(LifecycleActionEvent.getBaseDescriptor(), LifecycleActionEvent.START, EventResult.INFO,
					governanceProcess.getBaseUuid().toString(), new L10nLifecycle("audit_automatic_action_execution", new Object[]{aaMeta.getName(),
                            event.toString(), governanceRecord.getState().getVal(), governanceProcess.getBaseUuid().toString()}).getString());
            EventDispatcher.fire(ae);
        } else {
			Event ae = eventFactory.createEvent(LifecycleActionEvent.getBaseDescriptor(), LifecycleActionEvent.START, EventResult.ERROR,
					governanceProcess.getBaseUuid().toString(), new L10nLifecycle("audit_automatic_action_execution_failed", new Object[]{aaMeta.getName(),
                            event.toString(), governanceRecord.getState().getVal(), governanceProcess.getBaseUuid().toString()}).getString());
			EventDispatcher.fire(ae);
        }
    }

    private void saveExecutionStatus(AutomaticActionRuntimeData runtimeData, Throwable actionError) {
        // Any captured throwable, Error included, counts as FAILED; only a clean return is
        // SUCCESSFUL.
        AutomaticActionRuntimeData.ExecutionStatus executionStatus = actionError == null ? AutomaticActionRuntimeData.ExecutionStatus.SUCCESSFUL : AutomaticActionRuntimeData.ExecutionStatus.FAILED;
        runtimeData.setExecutionStatus(executionStatus);
    }

    /**
     * Catches every Throwable and returns it, so one failing action neither stops the rest of the
     * loop nor skips the lock, security, logging and status steps. A null result means success.
     */
    private Throwable runAutomaticActionWithFaultBarrier(AutomaticActionMetadata aaMeta, AutomaticActionEvent event, AutomaticActionRuntimeData data, GovernanceRecord record) {
        try {
            runAutomaticAction(aaMeta, event, data, record);
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private void runAutomaticAction(final AutomaticActionMetadata aaMeta, final AutomaticActionEvent event, 
                                    final AutomaticActionRuntimeData data, final GovernanceRecord record) {
        // Deferred actions each get their own REQUIRES_NEW transaction. A thrown exception rolls
        // back only that action's work, and the barrier above then captures it.
        if (runInTheSameTx(event)) {
            runAutomaticActionCode(aaMeta, event, data, record);
        } else {
            TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus status) {
                    runAutomaticActionCode(aaMeta, event, data, record);
                    return null;
                }
            });
        }
    }

    private void runAutomaticActionCode(AutomaticActionMetadata aaMeta, AutomaticActionEvent event,
                                        AutomaticActionRuntimeData data, GovernanceRecord record) {
        AutomaticActionCode aaCode = aaMeta.getAutomaticAction();
        aaCode.onEvent(event, data.getAutomaticActionConfiguration(), record);
    }

    /**
     * Example: POST_PROMOTION_SUCCEEDED is not in the set, so with no call-context value it
     * returns false and runs after commit. With the context value Boolean.TRUE it returns true;
     * any other value, such as the string "true", does not count.
     */
    private boolean runInTheSameTx(AutomaticActionEvent event) {
        Object cctxVal = callContext.get("callcontext.lifecycle.automaticaction.runinthesametx");
        return IN_THE_SAME_TX_EVENTS.contains(event) || Boolean.TRUE.equals(cctxVal);
    }

    /**
     * Loads only the runtime data tied to the given promotion of the record's artifact, then
     * follows the same path as the other overloads.
     */
    public void execute(AutomaticActionEvent event, GovernanceRecord record, Uuid promotionUuid) {
        List<AutomaticActionRuntimeData> runtimes = lifecycleDao.getRuntimeData(record.getArtifactUuid(), promotionUuid, AutomaticActionRuntimeData.class);
        execute(event, record, runtimes);
    }

    /**
     * Replaces the admin context that setCorrectSecurityPrivilege pushes before each action.
     */
    public void setAdminSecurityContext(SecurityContext adminSecurityContext) {
        this.adminSecurityContext = adminSecurityContext;
    }
}
