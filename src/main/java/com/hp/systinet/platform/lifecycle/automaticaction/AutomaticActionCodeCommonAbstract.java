package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * Base of automatic action codes: dispatches each event to its own hook, which does nothing unless
 * overridden.
 */
public abstract class AutomaticActionCodeCommonAbstract implements AutomaticActionCode {

    /**
     * Calls the hook of the event.
     */
    public void onEvent(AutomaticActionEvent event, AutomaticActionConfiguration configuration,
            GovernanceRecord currentGr) {
        switch (event) {
            case ENTERING_STAGE:
                onEnteringStage(configuration, currentGr);
                break;
            case STAGE_IDLE:
                onStageIdle(configuration, currentGr);
                break;
            case PROMOTION_STARTED:
                onPromotionStarted(configuration, currentGr);
                break;
            case ROLLBACK_STARTED:
                onRollbackStarted(configuration, currentGr);
                break;
            case VOTING_IDLE:
                onVotingIdle(configuration, currentGr);
                break;
            case PRE_PROMOTION_SUCCEEDED:
                onPrePromotionSucceeded(configuration, currentGr);
                break;
            case POST_PROMOTION_SUCCEEDED:
                onPostPromotionSucceeded(configuration, currentGr);
                break;
            case ROLLBACK_SUCCEEDED:
                onRollbackSucceeded(configuration, currentGr);
                break;
            case PROMOTION_FAILED:
                onPromotionFailed(configuration, currentGr);
                break;
            case ROLLBACK_FAILED:
                onRollbackFailed(configuration, currentGr);
                break;
            case PROMOTION_CANCELLED:
                onPromotionCancelled(configuration, currentGr);
                break;
            case ROLLBACK_CANCELLED:
                onRollbackCancelled(configuration, currentGr);
                break;
            case LEAVING_STAGE:
                onLeavingStage(configuration, currentGr);
                break;
            default:
                throw new IllegalArgumentException("Unknown event " + event);
        }
    }

    /** The artifact entered the stage. */
    protected void onEnteringStage(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The artifact stays in the stage without a promotion. */
    protected void onStageIdle(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** A promotion started. */
    protected void onPromotionStarted(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** A rollback started. */
    protected void onRollbackStarted(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** Votes are awaited. */
    protected void onVotingIdle(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The promotion was approved; runs before it is written, in the same transaction. */
    protected void onPrePromotionSucceeded(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The promotion was approved and written. */
    protected void onPostPromotionSucceeded(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The rollback was approved. */
    protected void onRollbackSucceeded(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The promotion failed or was rejected. */
    protected void onPromotionFailed(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The rollback failed or was rejected. */
    protected void onRollbackFailed(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The promotion was cancelled. */
    protected void onPromotionCancelled(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The rollback was cancelled. */
    protected void onRollbackCancelled(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }

    /** The artifact leaves the stage. */
    protected void onLeavingStage(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
    }
}
