package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;

/**
 * Prepares the initial stage of a new process.
 */
public interface InitialStageInitialization {

    /**
     * Adds the default change-ACL action to the process's initial stage unless it has one.
     */
    public void init(GovernanceProcess governanceProcess);
}
