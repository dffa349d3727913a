package com.hp.systinet.platform.lifecycle.slices.dao;

import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.List;

public interface NewSlicesDao {
    /**
     * Returns a hibernate object of process HR valid at {@code dateTime} for the
     * specified {@code artifactUuid}.
     */
    GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime, Uuid artifactUuid);

    ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime, Uuid uuid);

    /**
     * Returns the last revision for artifact {@code uuid}.
     */
    Number getLastRevision(Uuid uuid);

    /**
     * Returns a hibernate object of process HR valid at {@code dateTime} for the
     * specified artifact {@code resourceId}.
     */
    GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime, Long resourceId);

    ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime, Long resourceId);

    /**
     * Returns {@code validTo} date of {@code uuid} at required {@code revision}.
     */
    Date getRevisionValidToDate(Uuid uuid, Integer revision);

    List getRelationsId(long id, long validFrom, long validTo, String queryDateString);

	 String existsGpQuery(long timeMillis);
}
