/*
 * Declares lookups of validation records: all validations, validations limited to given artifact
 * uuids, and non-compliant validation data of one artifact, either for a promotion or for a
 * lifecycle state.
 */
package com.hp.systinet.platform.lifecycle.validation.dao;

import com.hp.systinet.platform.lifecycle.validation.Validation;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

public interface ValidationPrivateDao {

    List<Validation> getValidations();

    List<Validation> getValidations(List<String> uuidList);

    List<ValidationRuntimeData> getFailedValidations(Uuid artifactUuid, Uuid promotionUuid);

    List<ValidationRuntimeData> getFailedValidations(Uuid artifactUuid, Category state);
}
