package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * The code of an automatic action, run by the
 * {@link AutomaticActionRunner} on the lifecycle events its configuration applies on.
 */
public interface AutomaticActionCode {

    /**
     * Runs the action for the event on the governance record (possibly an unmodifiable copy).
     */
    public void onEvent(AutomaticActionEvent event, AutomaticActionConfiguration configuration,
            GovernanceRecord currentGr);
}
