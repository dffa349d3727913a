/*
 * Mutable holder for one artifact's governance data at a point in time, filled by SnapshotApiImpl
 * from a live governance record or from history records; nothing is validated, so any field may be
 * null.
 */
package com.hp.systinet.platform.lifecycle.snapshot.domain;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

/**
 * Holds data about governance record of artifact on some date in the past. Useful for retrieving snapshot
 * data from SnapshotApi.
 *
 */
public class GovernanceRecordSnapshot {

	/**
	 * Holds the process's base uuid for current snapshots, or the process uuid from the process
	 * history record for dated ones.
	 */
	private Uuid processUuid;

	/**
	 * For snapshots built from an approval record, this is that record's approved state.
	 */
	private Category state;

	private Uuid artifactUuid;

	private Uuid rootArtifactUuid;

	private Uuid parentArtifactUuid;

	/**
	 * Null when a dated snapshot was built from a next-state record.
	 */
	private Uuid promotionUuid;

	/**
	 * Parameter order differs from field order: processUuid and state come last.
	 */
	public GovernanceRecordSnapshot(Uuid artifactUuid, Uuid rootArtifactUuid, Uuid parentArtifactUuid,
	        Uuid promotionUuid, Uuid processUuid, Category state) {
		this.processUuid = processUuid;
		this.state = state;
		this.artifactUuid = artifactUuid;
		this.rootArtifactUuid = rootArtifactUuid;
		this.parentArtifactUuid = parentArtifactUuid;
		this.promotionUuid = promotionUuid;
	}

	public Uuid getProcessUuid() {
		return processUuid;
	}

	public void setProcessUuid(Uuid processUuid) {
		this.processUuid = processUuid;
	}

	public Category getState() {
		return state;
	}

	public void setState(Category state) {
		this.state = state;
	}

	public Uuid getArtifactUuid() {
		return artifactUuid;
	}

	public void setArtifactUuid(Uuid artifactUuid) {
		this.artifactUuid = artifactUuid;
	}

	public Uuid getRootArtifactUuid() {
		return rootArtifactUuid;
	}

	public void setRootArtifactUuid(Uuid rootArtifactUuid) {
		this.rootArtifactUuid = rootArtifactUuid;
	}

	public Uuid getParentArtifactUuid() {
		return parentArtifactUuid;
	}

	public void setParentArtifactUuid(Uuid parentArtifactUuid) {
		this.parentArtifactUuid = parentArtifactUuid;
	}

	public Uuid getPromotionUuid() {
		return promotionUuid;
	}

	public void setPromotionUuid(Uuid promotionUuid) {
		this.promotionUuid = promotionUuid;
	}
}
