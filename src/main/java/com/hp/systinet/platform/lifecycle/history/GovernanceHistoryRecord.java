/*
 * Common fields of every governance history period: the artifact, its tree root and parent, the
 * governing process and the validity interval from validFrom to validTo. Subclasses add what the
 * period records, and GovernanceHistoryRecordComparator sorts records by validFrom, then kind,
 * then id.
 */
package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * A period of an artifact's governance history, valid from one date to another. A record still
 * valid ends at {@link com.hp.systinet.platform.lifecycle.GovernanceRecord#MAX_DATE}.
 */
public abstract class GovernanceHistoryRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null id sorts before any set id when the comparator ties on date and kind.
     */
    private Long id;
    /**
     * Each new record starts with a uuid from PropertiesUtil.newUuid; setBaseUuid replaces it.
     */
    private Uuid baseUuid = PropertiesUtil.newUuid();
    private Uuid artifactUuid;
    private Uuid rootArtifactUuid;
    private Uuid parentArtifactUuid;
    private Uuid processUuid;
    /**
     * A null validFrom sorts before every dated record.
     */
    private Date validFrom;
    private Date validTo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Uuid getBaseUuid() {
        return baseUuid;
    }

    public void setBaseUuid(Uuid baseUuid) {
        this.baseUuid = baseUuid;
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

    /**
     * Together with the artifact and root getters, this satisfies GovernanceTreeNode for
     * ApprovalHistoryRecord, where a root node has a null parent.
     */
    public Uuid getParentArtifactUuid() {
        return parentArtifactUuid;
    }

    public void setParentArtifactUuid(Uuid parentArtifactUuid) {
        this.parentArtifactUuid = parentArtifactUuid;
    }

    /**
     * The base uuid of the process the artifact was governed by.
     */
    public Uuid getProcessUuid() {
        return processUuid;
    }

    public void setProcessUuid(Uuid processUuid) {
        this.processUuid = processUuid;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }
}
