/*
 * Groups the record snapshots of one promotion tree, keyed by artifact uuid, under the tree's root
 * and promotion uuids. SnapshotApiImpl fills the map only when the root artifact is governed.
 */
package com.hp.systinet.platform.lifecycle.snapshot.domain;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Holds a tree of governance records for some root artifact of promotion.
 * Useful for retrieving snapshot data from SnapshotApi.
 *
 */
public class GovernanceTreeSnapshot {
	private Uuid rootArtifactUuid;
	private Uuid promotionUuid;

	/**
	 * Starts empty so that an ungoverned tree yields an empty map rather than null.
	 */
	private Map<Uuid, GovernanceRecordSnapshot> snapshotTree = new HashMap<Uuid, GovernanceRecordSnapshot>();

	/**
	 * The root uuid must be non-null (IllegalArgumentException otherwise); the promotion uuid may
	 * be null.
	 */
	public GovernanceTreeSnapshot(Uuid rootArtifactUuid, Uuid promotionUuid) {
		Validate.notNull(rootArtifactUuid);
		this.rootArtifactUuid = rootArtifactUuid;
		this.promotionUuid = promotionUuid;
	}

	/**
	 * Returns the live map, so a caller's changes show up in this snapshot.
	 */
	public Map<Uuid, GovernanceRecordSnapshot> getSnapshotTree() {
		return snapshotTree;
	}

	/**
	 * Stores the reference without copying; passing null would make getSnapshotTree return null.
	 */
	public void setSnapshotTree(Map<Uuid, GovernanceRecordSnapshot> snapshotTree) {
		this.snapshotTree = snapshotTree;
	}

	public Uuid getRootArtifactUuid() {
		return rootArtifactUuid;
	}

	public Uuid getPromotionUuid() {
		return promotionUuid;
	}
}
