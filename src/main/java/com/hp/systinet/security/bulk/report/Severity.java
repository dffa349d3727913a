package com.hp.systinet.security.bulk.report;

/**
 * How serious a bulk security report item is.
 */
public enum Severity {
    INFO
}
