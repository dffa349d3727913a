/*
 * Reacts to promotion and rollback lifecycle events on governance records by sending push
 * notifications about the root artifact. onEvent drops events for non-root records, events raised
 * while the call context disables notifications, and start or validation events that are either
 * still waiting for validation runtime data or can be promoted at once. It then loads the root
 * artifact once and passes it to the promotion sender and the approval-request sender. Both
 * senders go through sendNotification, which builds a descriptor from a notification id and logs
 * any failure instead of throwing it, so the approval request is still attempted when the
 * promotion notification fails.
 */
package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.configuration.annotation.ConfigurationPropertyNameAware;
import com.hp.systinet.configuration.refresh.ConfigurationRefreshable;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.pushnotification.api.NotificationCommand;
import com.hp.systinet.pushnotification.api.NotificationDescriptor;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sends push notifications about promotion state changes of root governance records.
 * A promotion notification is sent for each handled event; when a promotion fails because
 * validation failed, the variant of the notification without approvers is used.
 * <p/>
 * Approval request notifications are sent on the following events:
 * <ol>
 *     <li>{@link LifecycleEventType#PROMOTION_STARTED}</li>
 *     <li>{@link LifecycleEventType#PROMOTION_POLICIES_VALIDATED}</li>
 *     <li>{@link LifecycleEventType#ROLLBACK_STARTED}</li>
 * </ol>
 * No notification is sent when a promotion is started while validation data is still required,
 * or when the promotion or rollback can proceed immediately.
 * <p/>
 * If the {@link #notifyApprovers} attribute is set to <strong>false</strong>, no notifications are sent to approvers.
 * The attribute is treated as <strong>true</strong> by default. To change this behavior, set
 * the <code>platform.lifecycle.notify.approvers</code> parameter to <strong>false</strong>.
 *
 * @see com.hp.systinet.pushnotification
 */
@LifecycleEventListenerDescriptor(types = {LifecycleEventType.PROMOTION_POLICIES_VALIDATED,
		LifecycleEventType.PROMOTION_STARTED,
		LifecycleEventType.PROMOTION_FINISHED,
		LifecycleEventType.PROMOTION_CANCELLED,
		LifecycleEventType.PROMOTION_FAILED,
        LifecycleEventType.ROLLBACK_STARTED,
        LifecycleEventType.ROLLBACK_FINISHED,
        LifecycleEventType.ROLLBACK_CANCELLED,
        LifecycleEventType.ROLLBACK_FAILED})
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class NotifyPromotionStateChangeEvent implements LifecycleEventListener, ConfigurationRefreshable {

    private static final Log log = LogFactory.getLog(NotifyPromotionStateChangeEvent.class);

    // Descriptor id for the promotion notification, used on every handled event, rollback events
    // included, except a promotion that failed validation.
    private static final String PROMOTION_NOTIFICATION_ID = "sc-lifecycle.pushnotification.promotionNotification";

    // Replaces PROMOTION_NOTIFICATION_ID only for PROMOTION_FAILED, and only when a recorded
    // failure reason is of type VALIDATION_FAILED.
    private static final String PROMOTION_NOTIFICATION_WO_APPROVERS_ID = "sc-lifecycle.pushnotification.promotionWoApproversNotification";

    // Approval request ids are chosen by event type in sendApprovalRequestNotification: promotion
    // start and policy validation share the promotion id, while rollback start uses the rollback
    // id.
    private static final String ROLLBACK_APPROVERS_NOTIFICATION_ID = "sc-lifecycle.pushnotification.rollbackApprovalRequest";

    private static final String PROMOTION_APPROVERS_NOTIFICATION_ID = "sc-lifecycle.pushnotification.promotionApprovalRequest";
    
    @Autowired
    private PushNotificationApi pushNotificationApi;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private ApprovalPrivateApi approvalPrivateApi;

    @Autowired
    private PromotionInfoApi promotionInfoApi;

    @Autowired
    private CallContext callContext;

    // Bound from platform.lifecycle.notify.approvers; null counts as enabled, so only an explicit
    // false stops approval requests.
    @ConfigurationPropertyNameAware("platform.lifecycle.notify.approvers")
    private Boolean notifyApprovers;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(LifecycleEventType eventType, GovernanceRecord governanceRecord) {

		// Only a Boolean TRUE stored under this key suppresses notifications; a missing key,
		// FALSE, or a non-Boolean value such as the string "true" lets processing continue.
		Object notificationDisabled = callContext.get("callcontext.lifecycle.notification.disabled");
		if (Boolean.TRUE.equals(notificationDisabled)) {
			return;
		}

        // Example: PROMOTION_STARTED on a root record whose approval still needs
        // ValidationRuntimeData sends nothing, while PROMOTION_FINISHED on a root record passes
        // both checks, because they only match start and validation events.
        if (governanceRecord.isRoot() && !isPromotionStartedWithPoliciesScheduled(eventType, governanceRecord) && !isStartPromotionAndCanImmediatelyPromote(eventType, governanceRecord)) {
            // The artifact is fetched once here and shared by both senders.
            ArtifactBase rootArtifact = lifecycleCommonPrivateApi.getArtifactAsAdmin(governanceRecord.getArtifactUuid(), ArtifactPartSelector.ALL_PROPERTIES);
            sendPromotionNotification(eventType, rootArtifact);
            if (notifyApprovers == null || notifyApprovers) {
            sendApprovalRequestNotification(eventType, rootArtifact);
	}
        }
    }

    private void sendPromotionNotification(LifecycleEventType eventType, ArtifactBase rootArtifact) {

        // Only a failed promotion can switch to the variant without approvers; every other event
        // uses the standard promotion notification.
        if (LifecycleEventType.PROMOTION_FAILED == eventType) {

            boolean excludeApprovers = getExcludeApprovers(rootArtifact.get_uuid());

            if (excludeApprovers) {

                sendNotification(PROMOTION_NOTIFICATION_WO_APPROVERS_ID, rootArtifact);
            } else {

                sendNotification(PROMOTION_NOTIFICATION_ID, rootArtifact);
            }
        } else {

            sendNotification(PROMOTION_NOTIFICATION_ID, rootArtifact);
        }

    }

    private void sendApprovalRequestNotification(LifecycleEventType eventType, ArtifactBase rootArtifact) {

        // Only the three events that open an approval step produce a request; finish, cancel and
        // fail events fall through to default and send nothing here.
        switch (eventType) {

            case PROMOTION_STARTED:
                sendNotification(PROMOTION_APPROVERS_NOTIFICATION_ID, rootArtifact);
                break;
            case PROMOTION_POLICIES_VALIDATED:
                sendNotification(PROMOTION_APPROVERS_NOTIFICATION_ID, rootArtifact);
                break;
            case ROLLBACK_STARTED:
                sendNotification(ROLLBACK_APPROVERS_NOTIFICATION_ID, rootArtifact);
                break;
            default:
                // do nothing
                break;
        }
    }

    private void sendNotification(String notificationId, ArtifactBase rootArtifact) {
        // Catching Throwable stops a failure in building or sending the notification from leaving
        // onEvent, so the lifecycle event and the other notification still go ahead; the error is
        // only logged.
        try {
            NotificationDescriptor<ArtifactBase> notificationDescriptor = pushNotificationApi.createDescriptor(notificationId, rootArtifact, true);
            pushNotificationApi.sendNotification(new NotificationCommand(rootArtifact, notificationDescriptor), false);
        } catch (Throwable t) {
            log.error("Unable to send notification [" + notificationId + "] for artifact [" + rootArtifact + "]", t);
        }
    }

    // Returns true as soon as any recorded failure reason is VALIDATION_FAILED; an empty list
    // yields false, so the full promotion notification is sent.
    private boolean getExcludeApprovers(Uuid rootArtifactUuid) {

        boolean excludeApprovers = false;
        List<PromotionProblem> failReasons = promotionInfoApi.getFailedPromotionReasons(rootArtifactUuid);

        for (PromotionProblem failReason : failReasons) {
            if (PromotionProblemType.VALIDATION_FAILED == failReason.getType()) {
                excludeApprovers = true;
                break;
            }
        }

        return excludeApprovers;
    }

    private boolean isPromotionStartedWithPoliciesScheduled(LifecycleEventType eventType, GovernanceRecord rootRecord) {

        boolean result = false;

        // The runtime-data check is only made for PROMOTION_STARTED, so other events make no call
        // to approvalPrivateApi here.
        if (LifecycleEventType.PROMOTION_STARTED == eventType && approvalPrivateApi.isRuntimeDataRequired(rootRecord, ValidationRuntimeData.class)) {
            result = true;
        }

        return result;
    }

    private boolean isStartPromotionAndCanImmediatelyPromote(LifecycleEventType eventType, GovernanceRecord rootRecord) {

        boolean result = false;

        // canPromote is asked only for the three events that would trigger an approval request;
        // when it returns true, onEvent skips the event entirely, including the promotion
        // notification.
        if (LifecycleEventType.PROMOTION_POLICIES_VALIDATED == eventType || LifecycleEventType.ROLLBACK_STARTED == eventType || LifecycleEventType.PROMOTION_STARTED == eventType) {
            result = approvalPrivateApi.canPromote(rootRecord);
        }


        return result;
    }
}
