/*
 * Holds the root uuid and the sub-artifact uuids of a governance tree. It answers whether a given
 * uuid is the root. The list passed to the constructor is stored and returned directly, without
 * copying.
 */
package com.hp.systinet.platform.lifecycle.validation;

import java.util.List;

public class GovernanceTreeInfoImpl implements GovernanceTreeInfo {

    private String rootArtifactUuid;
    private List<String> subArtifactUuids;

    public GovernanceTreeInfoImpl(String rootArtifactUuid, List<String> subArtifactUuids) {
        this.rootArtifactUuid = rootArtifactUuid;
        this.subArtifactUuids = subArtifactUuids;
    }

    public String getRootArtifactUuid() {
        return rootArtifactUuid;
    }

    public List<String> getSubArtifactUuids() {
        return subArtifactUuids;
    }

    /**
     * Uses plain string equality, so a uuid found only in the sub-artifact list returns false.
     */
    public boolean isRootArtifact(String artifactUuid) {
        return rootArtifactUuid.equals(artifactUuid);

    }

}
