package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactTreeRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A governance tree built in memory: each record wraps a tree node and holds its sub-records.
 */
public class GovernanceTreeRecord implements ArtifactTreeRecord {

    private GovernanceTreeNode treeNode;
    private GovernanceTreeRecord parentTreeRecord;
    private int treeLevelNumber;
    private final List<GovernanceTreeRecord> subRecords = new ArrayList<GovernanceTreeRecord>();

    /** The wrapped node. */
    public GovernanceTreeNode getTreeNode() {
        return treeNode;
    }

    /** Sets the wrapped node. */
    public void setGovernanceTreeNode(GovernanceTreeNode treeNode) {
        this.treeNode = treeNode;
    }

    /**
     * The wrapped node as a governance record, or null when it is a history record.
     */
    public GovernanceRecord getGovernanceRecord() {
        return treeNode instanceof GovernanceRecord ? (GovernanceRecord) treeNode : null;
    }

    /** The parent record, null for a root. */
    public GovernanceTreeRecord getParentTreeRecord() {
        return parentTreeRecord;
    }

    /** Sets the parent record. */
    public void setParentTreeRecord(GovernanceTreeRecord parentTreeRecord) {
        this.parentTreeRecord = parentTreeRecord;
    }

    /** Depth in the tree; the root is 0. */
    public int getTreeLevelNumber() {
        return treeLevelNumber;
    }

    /** Sets the depth in the tree. */
    public void setTreeLevelNumber(int treeLevelNumber) {
        this.treeLevelNumber = treeLevelNumber;
    }

    /** The live, mutable list of sub-records. */
    public List<GovernanceTreeRecord> getSubRecords() {
        return subRecords;
    }

    /** The artifact of the wrapped node. */
    public Uuid getArtifactUuid() {
        return treeNode == null ? null : treeNode.getArtifactUuid();
    }

    /** Artifacts of this subtree, in pre-order. */
    public List<Uuid> toUuidList() {
        List<Uuid> result = new ArrayList<Uuid>();
        addUuids(result);
        return result;
    }

    private void addUuids(List<Uuid> result) {
        result.add(getArtifactUuid());
        for (GovernanceTreeRecord subRecord : subRecords) {
            subRecord.addUuids(result);
        }
    }
}
