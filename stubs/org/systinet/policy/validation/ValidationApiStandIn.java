package org.systinet.policy.validation;

import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.validation.ValidationApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * STAND-IN for the policy manager, which is outside this program and not rebuilt. It marks each
 * scheduled validation as running (a new validation uuid) and stores it through the lifecycle's DAO,
 * where the policy manager's side finds it ({@code ValidationPmApi.getValidations}). It validates
 * nothing and reports no result.
 */
public class ValidationApiStandIn implements ValidationApi {

    @Autowired
    private LifecycleDao lifecycleDao;

    /**
     * Marks the validations running and stores them.
     */
    public void scheduleValidation(Collection<ValidationRuntimeData> validations, ValidationPriority priority) {
        for (ValidationRuntimeData validation : validations) {
            validation.setValidationUuid(PropertiesUtil.newUuid());
            lifecycleDao.saveOrUpdateGovernanceData(validation);
        }
    }
}
