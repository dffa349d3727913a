package com.hp.systinet.platform.lifecycle.validation;

import java.util.List;

/**
 * What the policy manager reads from the lifecycle: the validations required by governance and the
 * governance trees of artifacts.
 */
public interface ValidationPmApi {

    /**
     * Every validation that a current stage or promotion of a governed artifact asks for.
     */
    public List<Validation> getValidations();

    /**
     * The validations asked for the artifacts with the given uuids.
     */
    public List<Validation> getValidations(List<String> uuids);

    /**
     * Whether the artifact is governed, and its governance tree.
     */
    public ArtifactLifecycleInfo getArtifactLifecycleInfo(String artifactUuid);
}
