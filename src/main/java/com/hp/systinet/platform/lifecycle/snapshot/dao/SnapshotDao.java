/*
 * Declares the one history lookup SnapshotApiImpl needs: the approval record of an artifact whose
 * approval period covers a given date.
 */
package com.hp.systinet.platform.lifecycle.snapshot.dao;

import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;

/**
 * DAO for snapshot API.
 *
 */
public interface SnapshotDao {

	ApprovalHistoryRecord getApprovalHistoryRecord(Uuid artifactUuid, Date promotionDate);
}
