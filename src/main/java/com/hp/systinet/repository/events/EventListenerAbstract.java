package com.hp.systinet.repository.events;

import com.hp.systinet.repository.exceptions.RepositoryException;

/**
 * Base of repository event listeners. Every bean of this type annotated with
 * {@link EventListenerDescriptor} receives the matching events, on the caller's thread and transaction.
 */
public abstract class EventListenerAbstract {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Initialization hook; registration does not depend on it.
     */
    public void init() {
    }

    /**
     * Handles the event and returns the event the next listeners get (usually the same one).
     * A PRE listener throws {@link com.hp.systinet.repository.exceptions.EventVetoException} to stop the operation.
     */
    public abstract RepositoryEvent onEvent(RepositoryEvent event) throws RepositoryException;
}
