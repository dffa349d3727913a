/*
 * Stands in for an ArtifactTreeRecord that carries only an artifact UUID. It has no parent and no
 * sub-records, and both list methods return new empty lists rather than null.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactTreeRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Empty implementation of ArtifactTreeRecord (Null Object)
 */
public class EmptyArtifactTreeRecord implements ArtifactTreeRecord {

    private Uuid artifactUuid;

    public EmptyArtifactTreeRecord(Uuid artifactUuid) {
        this.artifactUuid = artifactUuid;
    }

    public Uuid getArtifactUuid() {
        return artifactUuid;
    }

    /**
     * Null marks the record as having no parent.
     */
    public ArtifactTreeRecord getParentTreeRecord() {
        return null;
    }

    /**
     * A new empty list is built on each call, so a caller that adds to it changes no shared state.
     */
    public List<? extends ArtifactTreeRecord> getSubRecords() {
        return new ArrayList<ArtifactTreeRecord>(0);
    }

    public List<Uuid> toUuidList() {
        return new ArrayList<Uuid>(0);
    }
}
