package com.hp.systinet.platform.lifecycle.snapshot;

import com.hp.systinet.platform.lifecycle.snapshot.domain.GovernanceRecordSnapshot;
import com.hp.systinet.platform.lifecycle.snapshot.domain.GovernanceTreeSnapshot;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;

/**
 * Provides API for retrieving snapshot of promotion data for artifact on any date from the past.
 * <p/>
 * Default implementation is {@code SnapshotApiImpl}.
 *
 * @see SnapshotApiImpl
 */
public interface SnapshotApi {

	/**
	 * Retrieves Full snapshot for specific governance tree.
	 *
	 * @param rootArtifactUuid the root artifact uuid
	 * @return {@code GovernanceTreeSnapshot} holding full promotion information
	 */
	public GovernanceTreeSnapshot getGovernanceTreeSnapshot(Uuid rootArtifactUuid);

	/**
	 * Retrieves governance record snapshot data about artifact.
	 *
	 * @param artifactUuid artifact in tree of type {@code GovernanceTreeSnapshot}
	 * @return {@code GovernanceRecordSnapshot} holding snapshot data about artifact
	 */
	public GovernanceRecordSnapshot getGovernanceRecordSnapshot(Uuid artifactUuid);

	/**
	 * Retrieves governance record snapshot data about artifact on specific
	 * date on the past.
	 *
	 * @param artifactUuid artifact in tree of type {@code GovernanceTreeSnapshot}
	 * @param date         on date before perform snapshot occurs
	 * @return {@code GovernanceRecordSnapshot} holding snapshot data about artifact before
	 *         snapshot simulated date, or null if no history is found.
	 */
	public GovernanceRecordSnapshot getGovernanceRecordSnapshot(Uuid artifactUuid, Date date);

}
