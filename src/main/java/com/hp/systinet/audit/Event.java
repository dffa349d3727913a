package com.hp.systinet.audit;

import java.util.Date;

/**
 * An audit record: when, who, which event of which category, its result, the subject it concerns
 * and a message. Stored by {@link EventDispatcher#fire(Event)}.
 */
public class Event {

    private Long id;
    private Date eventDate;
    private String userName;
    private String category;
    private String eventType;
    private EventResult result;
    private String subjectId;
    private String message;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    /**
     * The login name of the caller; null when anonymous.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The name of the event's enum constant.
     */
    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public EventResult getResult() {
        return result;
    }

    public void setResult(EventResult result) {
        this.result = result;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return category + "." + eventType + " " + result + " [" + subjectId + "] " + message;
    }
}
