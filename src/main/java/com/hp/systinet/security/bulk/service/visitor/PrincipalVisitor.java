package com.hp.systinet.security.bulk.service.visitor;

import com.hp.systinet.security.bulk.report.BulkSecurityReportItem;

/**
 * Receives the progress of a bulk principal operation, item by item.
 */
public interface PrincipalVisitor {

    /**
     * Called for each thing changed.
     */
    void reportProgress(BulkSecurityReportItem item);
}
