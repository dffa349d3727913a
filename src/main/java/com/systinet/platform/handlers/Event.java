package com.systinet.platform.handlers;

import com.systinet.platform.Meta;
import com.systinet.platform.Session;

/**
 * Legacy document event: what happened to which document, in which session.
 */
public class Event {

    /**
     * Kinds of document events.
     */
    public enum Type {
        AFTER_ADD_DOCUMENT,
        AFTER_UPDATE_DOCUMENT,
        AFTER_UPDATE_META,
        AFTER_UNDELETE_DOCUMENT,
        BEFORE_UPDATE_DOCUMENT,
        BEFORE_UPDATE_META,
        BEFORE_REMOVE_DOCUMENT
    }

    private final Type eventType;
    private final Session session;
    private final String path;
    private final Meta meta;
    private final boolean purgeOperation;

    /**
     * Creates the event.
     *
     * @param eventType kind of event
     * @param session session the operation runs in
     * @param path path of the document
     * @param meta metadata of the document as the operation sends it (new state for updates), may be null
     * @param purgeOperation for BEFORE_REMOVE_DOCUMENT: true for a purge, false for a soft delete
     */
    public Event(Type eventType, Session session, String path, Meta meta, boolean purgeOperation) {
        this.eventType = eventType;
        this.session = session;
        this.path = path;
        this.meta = meta;
        this.purgeOperation = purgeOperation;
    }

    /**
     * Returns the kind of event.
     */
    public Type getEventType() {
        return eventType;
    }

    /**
     * Returns the session the operation runs in.
     */
    public Session getSession() {
        return session;
    }

    /**
     * Returns the path of the document.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the metadata of the document, may be null.
     */
    public Meta getMeta() {
        return meta;
    }

    /**
     * Tells whether a removal purges the document instead of deleting it softly.
     */
    public boolean isPurgeOperation() {
        return purgeOperation;
    }
}
