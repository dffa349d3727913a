package com.hp.systinet.audit;

/**
 * The outcome an audit record reports.
 */
public enum EventResult {
    INFO,
    ERROR
}
