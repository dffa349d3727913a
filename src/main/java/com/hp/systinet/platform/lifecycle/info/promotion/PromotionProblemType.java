package com.hp.systinet.platform.lifecycle.info.promotion;

/**
 * Kinds of reasons why a promotion did not succeed.
 */
public enum PromotionProblemType {
    /** A policy validation failed. */
    VALIDATION_FAILED,
    /** An approver rejected the request. */
    APPROVAL_REJECTED,
    /** Someone cancelled the request. */
    APPROVAL_CANCELLED
}
