/*
 * Package-private record of whether an artifact is under lifecycle governance and, if it is, which
 * governance tree it belongs to. Instances come only from the two static factories. A non-governed
 * instance has no tree info, so root checks throw instead of failing on null.
 */
package com.hp.systinet.platform.lifecycle.validation;

import java.util.List;

class ArtifactLifecycleInfoImpl implements ArtifactLifecycleInfo {

    private boolean governed;
    private String artifactUuid;
    private GovernanceTreeInfo governanceTreeInfo;

    public String getArtifactUuid() {
        return artifactUuid;
    }

    /**
     * Throws UnsupportedOperationException for non-governed artifacts. Otherwise it returns true
     * only when this artifact's uuid equals the tree's root uuid.
     */
    public boolean isRootArtifact() {
        assertArtifactIsGoverned();
        return governanceTreeInfo.isRootArtifact(artifactUuid);
    }

    public boolean isGoverned() {
        return governed;
    }

    /**
     * Returns null for artifacts built by createForNonGovernedArtifact.
     */
    public GovernanceTreeInfo getGovernanceTreeInfo() {
        return governanceTreeInfo;
    }

    private void assertArtifactIsGoverned() {
        if (!isGoverned()) {
            throw new UnsupportedOperationException("artifact is not governed");
        }
    }

    /* static factory methods */

    protected static ArtifactLifecycleInfoImpl createForNonGovernedArtifact(String artifactUuid) {
        ArtifactLifecycleInfoImpl impl = new ArtifactLifecycleInfoImpl();
        impl.governed = false;
        impl.artifactUuid = artifactUuid;
        impl.governanceTreeInfo = null;
        return impl;
    }

    /**
     * The sub-artifact list is handed to the tree info as is. The caller decides whether the root
     * appears in it.
     */
    protected static ArtifactLifecycleInfoImpl createForGovernedArtifact(String artifactUuid, String rootArtifactUuid, List<String> subArtifactUuids) {
        ArtifactLifecycleInfoImpl impl = new ArtifactLifecycleInfoImpl();
        impl.governed = true;
        impl.artifactUuid = artifactUuid;
        impl.governanceTreeInfo = new GovernanceTreeInfoImpl(rootArtifactUuid, subArtifactUuids);
        return impl;
    }
}
