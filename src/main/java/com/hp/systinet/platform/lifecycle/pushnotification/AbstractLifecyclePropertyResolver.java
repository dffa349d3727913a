/*
 * Base for artifact property resolvers that read two runtime properties from a notification's
 * message context: the automatic action event, stored as an enum constant name, and the lifecycle
 * date, stored as epoch milliseconds in a string. It also tells which events point to a historical
 * state.
 */
package com.hp.systinet.platform.lifecycle.pushnotification;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.pushnotification.api.resolver.property.AbstractPropertyResolver;
import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractLifecyclePropertyResolver extends AbstractPropertyResolver<ArtifactBase> {

    /**
     * Events whose notification refers to a historical state; EnumSet gives constant-time
     * membership checks.
     */
    private static final Set<AutomaticActionEvent> EVENTS_REFERRING_HISTORY = EnumSet.of(AutomaticActionEvent.PROMOTION_CANCELLED, AutomaticActionEvent.PROMOTION_FAILED);

    protected AutomaticActionEvent getEventFromMessageContext(MessageContext messageContext) {
        AutomaticActionEvent result = null;
        if (messageContext.containsRuntimeProperty(NotificationConstants.AUTOMATIC_ACTION_EVENT_KEY)) {
            Object paramValue = messageContext.getRuntimeProperty(NotificationConstants.AUTOMATIC_ACTION_EVENT_KEY);
            if (paramValue instanceof String) {
                // valueOf throws IllegalArgumentException if the string names no constant; a
                // present non-string value leaves the result null.
                result = AutomaticActionEvent.valueOf((String) paramValue);
            }
        }
        return result;
    }

    protected Date getLifecycleDateFromMessageContext(MessageContext messageContext) {
        Date date = null;
        if (messageContext.containsRuntimeProperty(NotificationConstants.LIFECYCLE_DATE)) {
            Object paramValue = messageContext.getRuntimeProperty(NotificationConstants.LIFECYCLE_DATE);
            if (paramValue instanceof String) {
                // The string must hold a decimal millisecond count, e.g. "1000" gives one second
                // after the epoch; other text throws NumberFormatException, and a present
                // non-string value yields null.
                Long time = Long.valueOf((String) paramValue);
                date = new Date(time);
            }
        } else {
            // The notification's creation date is used only when the property is absent.
            date = messageContext.getNotificationCreatedDate();
        }
        return date;
    }

    /**
     * Determine whether automatic action event refers to some historical state or not.
     */
    protected boolean isEventReferringHistory(AutomaticActionEvent event) {
        // A null event, as returned when the event property is missing, yields false.
        return EVENTS_REFERRING_HISTORY.contains(event);
    }

}
