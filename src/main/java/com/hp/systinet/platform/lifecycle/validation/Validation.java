package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A validation the policy manager is to run: a technical policy for a governed artifact of a
 * governance tree.
 */
public interface Validation {

    /** The artifact to validate. */
    Uuid getArtifactUuid();

    /** The root artifact of the artifact's governance tree. */
    Uuid getRootUuid();

    /** The technical policy to validate against. */
    Uuid getTechnicalPolicyUuid();

    /** True when the validation must pass for a promotion; may be null. */
    Boolean isRequired();
}
