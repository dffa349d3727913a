package com.hp.systinet.platform.lifecycle.userevent;

import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;

/**
 * Types of lifecycle user events, about approval requests.
 */
public enum LifecycleUserEventType {
    /** An approval was requested. */
    APPROVAL_REQUEST_CREATED,
    /** An approval request was approved and the stage approved. */
    APPROVAL_REQUEST_APPROVED,
    /** An approval request was cancelled. */
    APPROVAL_REQUEST_CANCELLED,
    /** An approver denied an approval request. */
    APPROVAL_REQUEST_DENIED,
    /** An approver approved an approval request. */
    APPROVAL_REQUEST_PROCESSED,
    /** An approval request failed because a policy validation failed. */
    APPROVAL_REQUEST_VALIDATION_FAILED;

    /**
     * The code stored with the events of this type.
     */
    public String getCode() {
        return name();
    }

    /**
     * The localized name of the type.
     */
    public String getLabel() {
        return new L10nLifecycle("userEventType." + name()).getString();
    }
}
