package com.hp.systinet.platform.lifecycle.automaticaction;

/**
 * Priority of an automatic action; actions of higher priority (greater in compareTo) run first.
 */
public enum AutomaticActionPriority {
    /** Runs after the others. */
    LOW_PRIORITY,
    /** The usual priority. */
    DEFAULT_PRIORITY,
    /** Runs before the others. */
    HIGH_PRIORITY
}
