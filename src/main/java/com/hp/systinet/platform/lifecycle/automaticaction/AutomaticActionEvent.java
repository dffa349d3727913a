package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;

import java.util.Comparator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Lifecycle events an automatic action can be applied on. The constants are declared in the order
 * they happen during a stage, which is also their execution order.
 */
public enum AutomaticActionEvent {
    /** The artifact entered the stage. */
    ENTERING_STAGE(false),
    /** The artifact stays in the stage without a promotion (delayed notification). */
    STAGE_IDLE(false),
    /** A promotion (approval request) started. */
    PROMOTION_STARTED(true),
    /** A rollback to the last approved stage started. */
    ROLLBACK_STARTED(true),
    /** Votes are awaited (delayed notification). */
    VOTING_IDLE(true),
    /** The promotion was approved; runs before the approval is written, in the same transaction. */
    PRE_PROMOTION_SUCCEEDED(true),
    /** The promotion was approved and written. */
    POST_PROMOTION_SUCCEEDED(true),
    /** The rollback was approved. */
    ROLLBACK_SUCCEEDED(true),
    /** The promotion failed or was rejected. */
    PROMOTION_FAILED(true),
    /** The rollback failed or was rejected. */
    ROLLBACK_FAILED(true),
    /** The promotion was cancelled. */
    PROMOTION_CANCELLED(true),
    /** The rollback was cancelled. */
    ROLLBACK_CANCELLED(true),
    /** The artifact leaves the stage. */
    LEAVING_STAGE(false);

    /**
     * Orders events by the time they happen in a stage (declaration order).
     */
    public static final Comparator<AutomaticActionEvent> EXECUTION_ORDER = new Comparator<AutomaticActionEvent>() {
        public int compare(AutomaticActionEvent o1, AutomaticActionEvent o2) {
            return o1.compareTo(o2);
        }
    };

    private final boolean promotionBound;

    private AutomaticActionEvent(boolean promotionBound) {
        this.promotionBound = promotionBound;
    }

    /**
     * True for events that belong to a promotion; their runtime data are created when the
     * promotion starts, not when the stage is entered.
     */
    public boolean isPromotionBoundEvent() {
        return promotionBound;
    }

    /**
     * Localized description of the event, for mails and screens.
     */
    public String getDescription(Locale locale) {
        try {
            return ResourceBundle.getBundle(L10nLifecycle.BUNDLE, locale == null ? Locale.getDefault() : locale)
                    .getString("automatic_action_event." + name());
        } catch (MissingResourceException e) {
            return name();
        }
    }
}
