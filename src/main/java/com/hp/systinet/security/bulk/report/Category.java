package com.hp.systinet.security.bulk.report;

/**
 * What a bulk security report item is about.
 */
public enum Category {
    LIFECYCLE_PROCESS_STATE,
    ARTIFACT
}
