package org.systinet.policy.client.model;

/**
 * Result of a policy validation. The ordinal is stored (lastValidationStatus), so the order of the
 * constants must never change.
 */
public enum ResultCode {
    UNKNOWN,
    COMPLIANT,
    NOT_COMPLIANT,
    NOT_APPLICABLE,
    ERROR
}
