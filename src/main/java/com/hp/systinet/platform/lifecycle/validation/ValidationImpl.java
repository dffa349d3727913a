/*
 * Immutable value object pairing an artifact and its governance root with a technical policy, plus
 * a flag for whether the policy is required. Every field is final and set once in the constructor.
 */
package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.repository.sdm.properties.Uuid;

public class ValidationImpl implements Validation {

    final private Uuid artifactUuid;
    final private Uuid rootUuid;
    final private Uuid technicalPolicyUuid;
    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    final private Boolean required;

    public ValidationImpl(Uuid artifactUuid, Uuid rootUuid, Uuid technicalPolicyUuid, Boolean required) {
        this.artifactUuid = artifactUuid;
        this.rootUuid = rootUuid;
        this.technicalPolicyUuid = technicalPolicyUuid;
        this.required = required;
    }

    public Uuid getArtifactUuid() {
        return artifactUuid;
    }

    public Uuid getRootUuid() {
        return rootUuid;
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public Boolean isRequired() {
        return required;
    }

}
