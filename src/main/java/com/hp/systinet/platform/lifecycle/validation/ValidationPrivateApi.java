package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

public interface ValidationPrivateApi {

    /**
     * Failed validations selected by promotion.
     */
    List<ValidationRuntimeData> getFailedValidations(Uuid artifactUuid, Uuid promotionUuid);

    /**
     * Failed validations selected by lifecycle state category.
     */
    List<ValidationRuntimeData> getFailedValidations(Uuid artifactUuid, Category state);

    /**
     * Resolves and sets policy names for all validation data in the list
     *
     * @param validationData list of ValidationData or its descendats
     * @return list of ValidationData or its descendants with resolved policy names
     */
    <T extends ValidationData> List<T> resolvePolicyNames(List<T> validationData);

    /**
     * Decides from the last validation status whether the validation counts as failed.
     */
    boolean isValidationFailed(ValidationRuntimeData validation);
}
