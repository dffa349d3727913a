package com.hp.systinet.platform.lifecycle.validation;

import java.util.Collection;

/**
 * Schedules validations of technical policies; implemented by the policy manager, which reports
 * the results back into the validation runtime data.
 */
public interface ValidationApi {

    /**
     * How urgent a validation is.
     */
    public enum ValidationPriority {
        /** Requested by a user, who waits for it. */
        USER
    }

    /**
     * Schedules a validation for each of the runtime data.
     */
    public void scheduleValidation(Collection<ValidationRuntimeData> validations, ValidationPriority priority);
}
