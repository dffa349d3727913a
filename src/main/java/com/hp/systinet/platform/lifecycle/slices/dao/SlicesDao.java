package com.hp.systinet.platform.lifecycle.slices.dao;

import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;

public interface SlicesDao {
    /**
     * Returns a hibernate object of process HR valid at {@code dateTime} for the
     * artifact at the specified {@code path}.
     */
    GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime, String path);

    ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime, String path);

    /**
     * Returns the last revision for the artifact at {@code path}.
     */
    Number getLastRevision(String path);

    /**
     * @return native-SQL query for selecting approved objects:
     *         "( RS.REVISION_NUMBER={last_approved_revision} OR (RS.REVISION_NUMBER={current_revision} AND no-approved) )"
     */
    String getApprovedQueryFragment(String resourceAlias);

    /**
     * @return native-SQL query for selecting approved objects:
     *         "( RS.REVISION_NUMBER={last_approved_revision})"
     */
    String getApprovedOnlyQueryFragment(String resourceAlias);

    /**
     * Returns a hibernate object of process HR valid at {@code dateTime} for the
     * specified artifact {@code resourceId}.
     */
    GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime, Long resourceId);

    /**
     * Returns a hibernate object valid at {@code dateTime} for the specified
     * {@code artifactUuid}.
     */
    GovernanceHistoryRecord getHistoryRecord(Date dateTime, Uuid artifactUuid, String recordEntity);

    ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime, Long resourceId);

    /**
     * Returns {@code validTo} date of the artifact at {@code path} at required {@code revision}.
     */
    Date getRevisionValidToDate(String path, Integer revision);
}
