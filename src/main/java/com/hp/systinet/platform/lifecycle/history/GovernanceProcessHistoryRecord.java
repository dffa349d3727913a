package com.hp.systinet.platform.lifecycle.history;

/**
 * A period during which an artifact was governed by one process.
 */
public class GovernanceProcessHistoryRecord extends GovernanceHistoryRecord {

    private static final long serialVersionUID = 1L;
}
