package com.hp.systinet.audit;

import com.hp.systinet.security.auth.SecurityContext;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Creates audit records for the calling user.
 */
public class EventFactory {

    /** The longest message stored; longer ones are cut. */
    public static final int MAX_MESSAGE_LENGTH = 2000;

    /**
     * Creates a record of the event, stamped with the current time and the current user.
     * @param descriptor the event family
     * @param eventType the event, a constant of the family's enum
     * @param subjectId what the event concerns, e.g. an artifact uuid
     */
    public Event createEvent(EventBaseDescriptor descriptor, Enum<?> eventType, EventResult result, String subjectId,
                             String message) {
        Event event = new Event();
        event.setEventDate(new Date());
        event.setUserName(SecurityContext.current().getName());
        event.setCategory(descriptor.getCategory());
        event.setEventType(eventType.name());
        event.setResult(result);
        event.setSubjectId(subjectId);
        event.setMessage(StringUtils.abbreviate(message, MAX_MESSAGE_LENGTH));
        return event;
    }
}
