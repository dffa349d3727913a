/*
 * Answers SnapshotApi queries from the live governance record of an artifact or, for a past date,
 * from history records. The tree and current-record methods copy fields of GovernanceRecord, plus
 * the process's base uuid, into GovernanceRecordSnapshot objects. The dated method first checks
 * whether a promotion in progress already covers the date. Otherwise it uses history: the process
 * history record gives the process, an approval record covering the date gives state and
 * promotion, and failing that a next-state record gives the state alone. Every public method
 * rejects a null uuid or a nonexistent artifact with Validate's IllegalArgumentException.
 */
package com.hp.systinet.platform.lifecycle.snapshot;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.platform.lifecycle.snapshot.dao.SnapshotDao;
import com.hp.systinet.platform.lifecycle.snapshot.domain.GovernanceRecordSnapshot;
import com.hp.systinet.platform.lifecycle.snapshot.domain.GovernanceTreeSnapshot;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default implementation for {@code SnapshotApi}.
 *
 */
public class SnapshotApiImpl implements SnapshotApi {

	@Autowired
	private GovernanceApi governanceApi;

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private ProcessApi processApi;

	@Autowired
	private LifecycleDao lifecycleDao;

	@Autowired
	private SnapshotDao snapshotDao;

	@Autowired
	private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

	public SnapshotApiImpl() {
	}

	/**
	 * Builds a tree snapshot keyed by artifact uuid. Its root uuid is taken from the governance
	 * record, not from the argument. For an artifact that isn't governed, the snapshot keeps the
	 * empty map it was created with.
	 */
	public GovernanceTreeSnapshot getGovernanceTreeSnapshot(Uuid rootArtifactUuid) {
		Validate.notNull(rootArtifactUuid, "Uuid of root artifact can't be null.");
		Validate.isTrue(repositoryService.existsArtifact(rootArtifactUuid), "Artifact must exist.");

		final GovernanceRecord rootRecord = governanceApi.getGovernanceRecord(rootArtifactUuid);
		Validate.notNull(rootRecord, "Root artifact must have governance record.");

		GovernanceTreeSnapshot treeSnapshot =
				  new GovernanceTreeSnapshot(rootRecord.getRootArtifactUuid(), rootRecord.getPromotionUuid());

		if (lifecycleCommonPrivateApi.isArtifactGoverned(rootArtifactUuid)) {
			Set<GovernanceRecord> records = governanceApi.getGovernanceRecordsForTreeByRoot(rootArtifactUuid);
			// Only one process is looked up, from whichever record the set's iterator yields
			// first, and its base uuid is stamped on every record snapshot; an empty set would
			// make next() throw NoSuchElementException.
			GovernanceProcess process = processApi.getProcess(records.iterator().next().getProcessId());

			Map<Uuid, GovernanceRecordSnapshot> recordSnapshots = new HashMap<Uuid, GovernanceRecordSnapshot>();
			// Records sharing an artifact uuid collapse to one entry, the later put replacing the
			// earlier one.
			for (GovernanceRecord record : records) {
				recordSnapshots.put(record.getArtifactUuid(), new GovernanceRecordSnapshot(record.getArtifactUuid(),
						  record.getRootArtifactUuid(), record.getParentArtifactUuid(), record.getPromotionUuid(),
						  process.getBaseUuid(), record.getState()));
			}
			treeSnapshot.setSnapshotTree(recordSnapshots);
		}

		return treeSnapshot;
	}

	/**
	 * Snapshot of the current state; the process field holds the base uuid of the process found by
	 * the record's process id, not the id itself.
	 */
	public GovernanceRecordSnapshot getGovernanceRecordSnapshot(Uuid artifactUuid) {
		Validate.notNull(artifactUuid, "Uuid of root artifact can't be null.");
		Validate.isTrue(repositoryService.existsArtifact(artifactUuid), "Artifact must exist.");

		GovernanceRecord record = governanceApi.getGovernanceRecord(artifactUuid);
		Validate.notNull(record, "Artifact must have governance record.");

		GovernanceProcess process = processApi.getProcess(record.getProcessId());

		return new GovernanceRecordSnapshot(record.getArtifactUuid(), record.getRootArtifactUuid(),
				  record.getParentArtifactUuid(), record.getPromotionUuid(),
				  process.getBaseUuid(), record.getState());
	}

	/**
	 * Returns null when no process history record, or neither an approval record nor a next-state
	 * record, is valid at the date.
	 */
	public GovernanceRecordSnapshot getGovernanceRecordSnapshot(Uuid artifactUuid, Date date) {
		Validate.notNull(artifactUuid, "Uuid of root artifact can't be null.");
		Validate.isTrue(repositoryService.existsArtifact(artifactUuid), "Artifact must exist.");

		GovernanceRecord record = governanceApi.getGovernanceRecord(artifactUuid);
		Validate.notNull(record, "Artifact must have governance record.");

		// A promotion in progress that started at or before the date means the live record already
		// describes that moment. Example: started 10:00 with date 11:00 gives the current
		// snapshot, while date 09:00 goes to history. A record not in transition always goes to
		// history.
		if (record.getInTransition() && record.getPromotionStarted() != null && (record.getPromotionStarted().equals(date) || record.getPromotionStarted().before(date))) {
			return getGovernanceRecordSnapshot(artifactUuid);
		}

		// With no process history record valid at the date, the artifact had no process then and
		// the method falls through to return null.
		GovernanceProcessHistoryRecord processHistoryRecord = lifecycleDao.getValidHistoryRecord(artifactUuid, date,
				  GovernanceProcessHistoryRecord.class);

		if (processHistoryRecord != null) {
			final Uuid processUuid = processHistoryRecord.getProcessUuid();

			ApprovalHistoryRecord historyRecord = snapshotDao.getApprovalHistoryRecord(artifactUuid, date);

			// there were approval records at that time, this also implies there was promotion
			if (historyRecord != null) {
				return new GovernanceRecordSnapshot(historyRecord.getArtifactUuid(), historyRecord.getRootArtifactUuid(),
						  historyRecord.getParentArtifactUuid(), historyRecord.getPromotionUuid(),
						  processUuid, historyRecord.getApprovedState());
			} else {
				// no approval records were found, therefore the state was set directly
				NextStateHistoryRecord stateHistoryRecord = lifecycleDao.getValidHistoryRecord(artifactUuid, date,
						  NextStateHistoryRecord.class);

				// A directly set state belongs to no promotion, so the snapshot gets a null
				// promotion uuid.
				if (stateHistoryRecord != null) {
					return new GovernanceRecordSnapshot(stateHistoryRecord.getArtifactUuid(),
							  stateHistoryRecord.getRootArtifactUuid(), stateHistoryRecord.getParentArtifactUuid(),
							  null, processUuid, stateHistoryRecord.getState());
				}
			}
		}

		return null;
	}
}
