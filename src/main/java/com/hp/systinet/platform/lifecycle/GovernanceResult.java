package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * Outcome of a governance operation (govern, ungovern, set process) on one artifact of a batch.
 */
public class GovernanceResult {

    /**
     * What happened to the artifact.
     */
    public enum ResultCode {
        /** The operation succeeded. */
        SUCCESS,
        /** The operation failed. */
        FAILURE,
        /** The artifact is already governed. */
        GOVERNED,
        /** The artifact is not governed. */
        NOT_GOVERNED,
        /** The artifact does not exist or is deleted. */
        ARTIFACT_DELETED,
        /** The caller cannot write the artifact. */
        NO_WRITE_PERMISSION,
        /** The artifact may not be governed. */
        NOT_ALLOWED,
        /** No default process suits the artifact. */
        NO_DEFAULT_PROCESS,
        /** The artifact is in a promotion. */
        IN_TRANSITION,
        /** Only an administrator may do this. */
        NOT_ADMIN,
        /** The process does not apply to the artifact. */
        NOT_COMPATIBLE,
        /** The artifact is governed inside another artifact's tree. */
        SECONDARY_ARTIFACT
    }

    private final Uuid artifactUuid;
    private ResultCode resultCode;
    private GovernanceRecord governanceRecord;

    /**
     * Result for the artifact with no code yet.
     */
    public GovernanceResult(Uuid artifactUuid) {
        this(artifactUuid, null, null);
    }

    /**
     * Result for the artifact with the given code.
     */
    public GovernanceResult(Uuid artifactUuid, ResultCode resultCode) {
        this(artifactUuid, resultCode, null);
    }

    /**
     * Result for the artifact with the given code and its governance record.
     */
    public GovernanceResult(Uuid artifactUuid, ResultCode resultCode, GovernanceRecord governanceRecord) {
        this.artifactUuid = artifactUuid;
        this.resultCode = resultCode;
        this.governanceRecord = governanceRecord;
    }

    /** The artifact the result is about. */
    public Uuid getArtifactUuid() {
        return artifactUuid;
    }

    /** What happened. */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /** Sets what happened. */
    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /** The artifact's governance record, or null. */
    public GovernanceRecord getGovernanceRecord() {
        return governanceRecord;
    }

    /** Sets the artifact's governance record. */
    public void setGovernanceRecord(GovernanceRecord governanceRecord) {
        this.governanceRecord = governanceRecord;
    }

    @Override
    public String toString() {
        return artifactUuid + ": " + resultCode;
    }
}
