package com.hp.systinet.repository.events;

/**
 * When a listener runs: before the operation (may veto) or after it.
 */
public enum EventPlacement {
    PRE, POST
}
