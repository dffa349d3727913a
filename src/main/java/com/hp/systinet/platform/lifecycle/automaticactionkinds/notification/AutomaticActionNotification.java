/*
 * Turns a lifecycle automatic-action event into a push notification about the governed artifact.
 * onEvent acts only on the event the configuration is set to apply on. It parses a notification
 * descriptor from the configuration's UTF-8 XML bytes, rewrites the subject through a localized
 * template, and adds the event name and a lifecycle date as message properties. It then loads the
 * artifact with all its properties and wraps it with the descriptor in a command. Stage-idle and
 * voting-idle events are sent as delayed notifications under a generated key; every other event is
 * sent at once.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.notification;

import com.hp.systinet.platform.l10n.L10nVariableBundle;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.platform.lifecycle.pushnotification.lifecyclestatus.LifecycleStatusPropertyResolver;
import com.hp.systinet.platform.lifecycle.utils.AANotificationIdGenerator;
import com.hp.systinet.pushnotification.api.NotificationCommand;
import com.hp.systinet.pushnotification.api.NotificationDescriptor;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.pushnotification.api.dao.NotificationKey;
import com.hp.systinet.pushnotification.api.dao.NotificationType;
import com.hp.systinet.pushnotification.impl.dao.ArtifactBaseSerializer;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;

public class AutomaticActionNotification implements AutomaticActionCode {
    @Autowired
    private PushNotificationApi pushNotificationApi;
    @Autowired
    private RepositoryService repository;
    @Autowired
    private ApprovalPrivateApi approvalPrivateApi;
    @Autowired
    private AANotificationIdGenerator idGenerator;
    @Autowired
    private ArtifactBaseSerializer artifactBaseSerializer;

    private static final Log logger = LogFactory.getLog(AutomaticActionNotification.class);

    /**
     * Configuration property key read by getDelayInMillis to delay notifications for idle events.
     */
    public static final String DELAY_IN_MILLIS = "delayInMillis";

    public void onEvent(AutomaticActionEvent event, AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {

        // AutomaticActionEvent is an enum, so this identity check is an exact match on the
        // configured trigger; any other event makes the whole call a no-op.
        if (event == configuration.getApplyWhen()) {
            NotificationDescriptor<ArtifactBase> notificationDescriptor;
            // The descriptor is parsed again from the configuration bytes on each call before the
            // subject and properties below are changed on it.
            notificationDescriptor = getNotificationDescriptor(configuration);
            // The user-written subject becomes the first template argument, followed by the event
            // description in the context locale and the stage name resolved for the artifact's
            // current state.
            String newSubject = formatSubject(notificationDescriptor.getSubject(), event, currentGr.getArtifactUuid(), currentGr.getState());
            notificationDescriptor.setSubject(newSubject);

            notificationDescriptor.getMessageProperties().put("scLifecycle.automaticActionEvent", event.toString());
            ArtifactBase artifact = repository.getArtifact(currentGr.getArtifactUuid(), ArtifactPartSelector.ALL_PROPERTIES);
            // lifecycleDate is epoch milliseconds as a decimal string: the promotion start when
            // the record carries a promotion uuid, otherwise the next-state start; a Date at 1500
            // ms after the epoch becomes "1500".
            if (currentGr.getPromotionUuid() != null) {
                notificationDescriptor.getMessageProperties().put("scLifecycle.lifecycleDate",
                        Long.toString(currentGr.getPromotionStarted().getTime()));
            }
            else {
                notificationDescriptor.getMessageProperties().put("scLifecycle.lifecycleDate",
                        Long.toString(currentGr.getNextStateStarted().getTime()));
            }
            NotificationCommand<ArtifactBase> notificationCommand =
                    new NotificationCommand<ArtifactBase>(artifact, notificationDescriptor);

            // idle events are sent as delayed notifications identified by a generated key

            if (AutomaticActionEvent.STAGE_IDLE.equals(event) || AutomaticActionEvent.VOTING_IDLE.equals(event)) {
                // Falls back to 0 when the property is missing or not a number.
                Long delayInMillis = getDelayInMillis(configuration);
                String uniqueId = idGenerator.generateUniqueId(event, configuration, currentGr);
                // When the generator yields no id, nothing is sent for this idle event.
                if (uniqueId != null) {
                    NotificationKey key = new NotificationKey(NotificationType.LIFECYCLE, uniqueId);
                    // The artifact serializer is attached only on this delayed path, not for
                    // immediate sends.
                    notificationCommand.getNotificationDescriptor().setSerializer(artifactBaseSerializer);
                    pushNotificationApi.sendDelayedNotification(notificationCommand, delayInMillis, key);
                }
            } else {
                // normal notification
                pushNotificationApi.sendNotification(notificationCommand, false);
            }
        }
    }

    /**
     * Decodes the stored configuration bytes as UTF-8 and lets the push API parse the XML; an
     * unavailable charset is logged and rethrown as IllegalStateException.
     */
    private NotificationDescriptor<ArtifactBase> getNotificationDescriptor(AutomaticActionConfiguration configuration) {
        byte[] bytes = configuration.getBytes();
        InputStreamReader streamReader;
        try {
            streamReader = new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("UTF-8 not supported when creating input stream reader.", e);
            throw new IllegalStateException("UTF-8 not supported");
        }
        return pushNotificationApi.fromXml(streamReader);
    }


    /**
     * Fills the automatic_action_notification_subject message from the lifecycle push-notification
     * bundle with three arguments: user subject, localized event description, and stage name.
     */
    private String formatSubject(String userSubject, AutomaticActionEvent event, Uuid artifactUuid,
                                 Category currentState) {
        return new L10nVariableBundle("com.hp.systinet.platform.lifecycle.l10n.lifecyclepushnotificationmessages",
                "automatic_action_notification_subject", new Object[]{userSubject, event.getDescription(L10n.getContextLocale()),
                LifecycleStatusPropertyResolver.getStageName(artifactUuid, currentState, event, approvalPrivateApi)}).getString();
    }

    /**
     * Parses the delayInMillis property with Long.valueOf: "5000" gives 5000, while "5s" or an
     * absent key gives 0; a negative value such as "-1" is returned unchanged.
     */
    private Long getDelayInMillis(AutomaticActionConfiguration configuration) {
        // if no delay value then delay = 0
        String delayInMillisString = configuration.getProperties().get(DELAY_IN_MILLIS);
        if (delayInMillisString != null) {
            try {
                return Long.valueOf(delayInMillisString);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
