package com.hp.systinet.platform.lifecycle.info.promotion;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;

/**
 * Tells why a promotion (approval) of a governance tree did not succeed.
 */
public interface PromotionInfoApi {

    /**
     * Who cancelled the root's current promotion, or null if it was not cancelled.
     */
    public PromotionProblem getCancelledPromotionReason(Uuid rootArtifactUuid);

    /**
     * Who cancelled the given promotion of the root, or null if it was not cancelled.
     */
    public PromotionProblem getCancelledPromotionReason(Uuid rootArtifactUuid, Uuid promotionUuid);

    /**
     * Why the root's last promotion failed.
     *
     * @see #getFailedPromotionReasons(Uuid, Uuid)
     */
    public List<PromotionProblem> getFailedPromotionReasons(Uuid rootArtifactUuid);

    /**
     * Why the given promotion of the root failed: the rejection when it was rejected, otherwise the
     * failed validations of the first member of the tree that has any.
     */
    public List<PromotionProblem> getFailedPromotionReasons(Uuid rootArtifactUuid, Uuid promotionUuid);
}
