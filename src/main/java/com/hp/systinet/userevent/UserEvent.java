package com.hp.systinet.userevent;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the events shown in users' activity feeds: when, from which source, of which type, by
 * whom, a message and a link parameter, the domains and artifacts concerned, and the recipients
 * who see it. Stored by {@link UserEventService}.
 */
public abstract class UserEvent {

    private Long id;
    private Date eventDate;
    private String sourceId;
    private String sourceName;
    private String eventTypeCode;
    private String eventTypeName;
    private Actor actor;
    private String message;
    private String linkParam1;
    private Set<String> domainIds = new HashSet<String>();
    private Set<String> artifactUuids = new HashSet<String>();
    private Set<Recipient> recipients = new HashSet<Recipient>();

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
     * The id of the {@link com.hp.systinet.platform.userevent.EventSource}.
     */
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getEventTypeCode() {
        return eventTypeCode;
    }

    public void setEventTypeCode(String eventTypeCode) {
        this.eventTypeCode = eventTypeCode;
    }

    public String getEventTypeName() {
        return eventTypeName;
    }

    public void setEventTypeName(String eventTypeName) {
        this.eventTypeName = eventTypeName;
    }

    public Actor getActor() {
        return actor;
    }

    public void setActor(Actor actor) {
        this.actor = actor;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A parameter of the link the feed shows for the event, e.g. an artifact uuid.
     */
    public String getLinkParam1() {
        return linkParam1;
    }

    public void setLinkParam1(String linkParam1) {
        this.linkParam1 = linkParam1;
    }

    /**
     * The mutable set of domain ids concerned.
     */
    public Set<String> getDomainIds() {
        return domainIds;
    }

    public void setDomainIds(Set<String> domainIds) {
        this.domainIds = domainIds;
    }

    /**
     * The mutable set of artifact uuids concerned.
     */
    public Set<String> getArtifactUuids() {
        return artifactUuids;
    }

    public void setArtifactUuids(Set<String> artifactUuids) {
        this.artifactUuids = artifactUuids;
    }

    /**
     * The mutable set of recipients.
     */
    public Set<Recipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(Set<Recipient> recipients) {
        this.recipients = recipients;
    }
}
