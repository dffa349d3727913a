package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A validation of a technical policy, whose policy name and description are resolved from the
 * repository when shown.
 */
public interface ValidationData {

    /** The technical policy to validate against. */
    Uuid getTechnicalPolicyUuid();

    /** The resolved name of the policy, or null before resolution. */
    String getPolicyName();

    void setPolicyName(String policyName);

    void setPolicyDescription(String policyDescription);
}
