/*
 * Mutable holder for the promotion state passed to notification templates. It carries start,
 * finish and send times, who started or canceled, the stage name, event flags, and failure reasons
 * split into validation problems and user rejections. PromotionPropertyResolver fills it, and its
 * flags are not mutually exclusive. Apart from accessors, only getPromotionRequestUrl computes
 * anything: it builds a link from a given uuid and the stored promotion uuid through the
 * NotificationHelper bean.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.notification.NotificationHelper;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PromotionStatus {

    /**
     * Looked up from the bean factory in each instance's initializer, so a status can only be
     * created once that helper bean is available.
     */
    private NotificationHelper notificationHelper = BeanFactoryHelper.getBean(NotificationHelper.class);
    /**
     * True for rollback approvals, whether taken from the governance record or from a ROLLEDBACK,
     * ROLLBACK_CANCELLED or ROLLBACK_REJECTED history status.
     */
    private boolean rollbackApproval;
    /**
     * Set to the time the status object was built.
     */
    private Date notificationSentAt;
    private Date finishedAt;
    private Date startedAt;
    private String startedBy;
    private String stageName;
    /**
     * Set when the status was taken from the governance record, that is, during a running
     * transition or with no history yet.
     */
    private boolean approvalStartedEvent;
    /**
     * Raised for both APPROVED and ROLLEDBACK history records.
     */
    private boolean approvalFinishedEvent;
    private boolean approvalCancelledEvent;
    private boolean approvalFailedEvent;
    private String canceledBy;
    private Uuid promotionUuid;

    /**
     * Null unless the governance record carries a description.
     */
    private String approvalDescription;

    /**
     * These lists are created empty and never replaced. Their getters hand out the live lists,
     * which the resolver appends to directly.
     */
    private final List<PromotionProblem> failedValidationReasons = new ArrayList<PromotionProblem>();
    private final List<PromotionProblem> failedUserReasons = new ArrayList<PromotionProblem>();

    public boolean isRollbackApproval() {
        return rollbackApproval;
    }

    public void setRollbackApproval(boolean rollbackApproval) {
        this.rollbackApproval = rollbackApproval;
    }

    public Date getNotificationSentAt() {
        return notificationSentAt;
    }

    public void setNotificationSentAt(Date notificationSentAt) {
        this.notificationSentAt = notificationSentAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }


    /**
     * Uses the promotion uuid stored on this status, so setPromotionUuid must run before a
     * template asks for the link.
     */
    public String getPromotionRequestUrl(Uuid uuid) {
        return notificationHelper.getUrlForPromotionRequest(uuid, getPromotionUuid());
    }

    public String getCanceledBy() {
        return canceledBy;
    }

    public void setCanceledBy(String canceledBy) {
        this.canceledBy = canceledBy;
    }

    public boolean isApprovalStartedEvent() {
        return approvalStartedEvent;
    }

    public void setApprovalStartedEvent(boolean approvalStartedEvent) {
        this.approvalStartedEvent = approvalStartedEvent;
    }

    public boolean isApprovalFinishedEvent() {
        return approvalFinishedEvent;
    }

    public void setApprovalFinishedEvent(boolean approvalFinishedEvent) {
        this.approvalFinishedEvent = approvalFinishedEvent;
    }

    public boolean isApprovalCancelledEvent() {
        return approvalCancelledEvent;
    }

    public void setApprovalCancelledEvent(boolean approvalCancelledEvent) {
        this.approvalCancelledEvent = approvalCancelledEvent;
    }

    public boolean isApprovalFailedEvent() {
        return approvalFailedEvent;
    }

    public void setApprovalFailedEvent(boolean approvalFailedEvent) {
        this.approvalFailedEvent = approvalFailedEvent;
    }

    public List<PromotionProblem> getFailedValidationReasons() {
        return failedValidationReasons;
    }

    public List<PromotionProblem> getFailedUserReasons() {
        return failedUserReasons;
    }

    public Uuid getPromotionUuid() {
        return promotionUuid;
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        this.promotionUuid = promotionUuid;
    }

    public String getApprovalDescription() {
        return approvalDescription;
    }

    public void setApprovalDescription(String approvalDescription) {
        this.approvalDescription = approvalDescription;
    }
}
