package com.hp.systinet.platform.lifecycle.promotion;

/**
 * Marks the service that promotes governed artifacts (see
 * {@link com.hp.systinet.platform.lifecycle.approval.ApprovalApi}).
 */
public interface PromotionApi {
}
