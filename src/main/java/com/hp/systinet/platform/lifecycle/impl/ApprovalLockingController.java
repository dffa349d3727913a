package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.repository.events.RepositoryEvent;

/**
 * This class has facilities for switching on and off approval locking (based on the thread).
 */
public class ApprovalLockingController {

    /**
     * This flag is used on every event potentialy providing modification to the DB (save, update, delete...)
     */
    private ThreadLocal<LockingConfiguration> threadLocalLockingConfiguration =
            new ThreadLocal<LockingConfiguration>();


    /**
     * Decide whether to allow the operation denoted by the event
     *
     * @param event - event in question
     * @return true if operation should be allowed for approval data in repository
     */
    public boolean isOperationAllowed(RepositoryEvent event) {
        // With no configuration set on this thread, locking is active and every operation is
        // refused. Only a configuration set through disableApprovalLocking can allow an operation.
        LockingConfiguration lockingConfiguration = threadLocalLockingConfiguration.get();
        return lockingConfiguration != null && lockingConfiguration.shouldAllow(event);
    }

    /**
     * Enable approval locking, switch it off for this transaction for the thread, DB updates can not occur during
     * this period, unless they are forced in another way...
     *
     * @return the previous (saved) value of configuration
     */
    public LockingConfiguration enableApprovalLocking() {
        // Removing the thread-local value turns locking on. The old value is returned so the
        // caller can hand it back to disableApprovalLocking, which lets calls nest.
        LockingConfiguration lockingConfiguration = threadLocalLockingConfiguration.get();
        threadLocalLockingConfiguration.remove();
        return lockingConfiguration;
    }

    /**
     * Disable approval locking, switch it on for this thread for this transaction.
     *
     * @param restoredLockingConfiguration - previously saved value of the approval locking status
     */
    public void disableApprovalLocking(LockingConfiguration restoredLockingConfiguration) {
        // restore the original access rights
        threadLocalLockingConfiguration.set(restoredLockingConfiguration);
    }

    /**
     * Set per thread; it decides event by event which repository operations may pass.
     */
    public interface LockingConfiguration {
        boolean shouldAllow(RepositoryEvent event);
    }

}
