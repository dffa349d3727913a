package com.hp.systinet.repository.events;

/**
 * The repository operations that fire events.
 */
public enum EventType {
    CREATE, UPDATE, DELETE, PURGE, UNDELETE, SET_PROPERTY, CHANGE_OWNERSHIP, ADD_ACL, REMOVE_ACL, UPDATE_ACL,
    MOVE_TO_DOMAIN
}
