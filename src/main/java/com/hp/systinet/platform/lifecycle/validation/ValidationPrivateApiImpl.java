/*
 * Service for validation data in lifecycle governance. It passes validation and failed-validation
 * queries to the validation DAO and builds artifact lifecycle info from governance records. It
 * also fills in policy names from the repository and decides whether a validation counts as
 * failed.
 */
package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.validation.dao.ValidationPrivateDao;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.systinet.policy.client.model.ResultCode;

/**
 * Every public method runs in a read-write transaction, joining one already open on the calling
 * thread or starting one if there is none.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ValidationPrivateApiImpl implements ValidationPrivateApi, ValidationPmApi {

    @Autowired
    private ValidationPrivateDao validationPrivateDao;

    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private RepositoryService repositoryService;


    public List<Validation> getValidations() {
        return validationPrivateDao.getValidations();
    }

    public List<Validation> getValidations(List<String> uuidList) {
        return validationPrivateDao.getValidations(uuidList);
    }

    /**
     * A missing record and a record marked not governed are treated the same way, and both yield
     * non-governed info.
     */
    public ArtifactLifecycleInfo getArtifactLifecycleInfo(String artifactUuid) {
        GovernanceRecord record = lifecycleDao.getGovernanceRecord(PropertiesUtil.toUuid(artifactUuid));
        if (record != null && record.isGoverned()) {
            Uuid rootArtifactUuid = record.getRootArtifactUuid();
            // The tree uuid set includes the root. The loop drops it, so only sub-artifacts
            // remain, in the set's iteration order.
            Set<Uuid> allArtifactUuids = lifecycleDao.getArtifactUuidsForTree(rootArtifactUuid);
            List<String> subArtifactsUuids = new ArrayList<String>();
            for (Uuid uuid : allArtifactUuids) {
                if (!uuid.equals(rootArtifactUuid)) {
                    subArtifactsUuids.add(uuid.toString());
                }
            }
            return ArtifactLifecycleInfoImpl.createForGovernedArtifact(artifactUuid, rootArtifactUuid.toString(), subArtifactsUuids);
        }
        return ArtifactLifecycleInfoImpl.createForNonGovernedArtifact(artifactUuid);
    }

    public List<ValidationRuntimeData> getFailedValidations(Uuid artifactUuid, Uuid promotionUuid) {
        return validationPrivateDao.getFailedValidations(artifactUuid, promotionUuid);
    }

    public List<ValidationRuntimeData> getFailedValidations(Uuid artifactUuid, Category state) {
        return validationPrivateDao.getFailedValidations(artifactUuid, state);
    }


    /**
     * Changes the given objects in place and returns the same list. An empty list is returned at
     * once, without a repository call.
     */
    public <T extends ValidationData> List<T> resolvePolicyNames(List<T> validationData) {
        if (validationData.isEmpty()) {
            return validationData;
        } //if empty return immediately
        else { //create map for artifact names

            // Policy uuids are gathered in list order, so two entries sharing a policy add that
            // uuid twice to the single getArtifacts request.
            List<Uuid> uuids = new LinkedList<Uuid>();
            for (ValidationData data : validationData) {
                uuids.add(data.getTechnicalPolicyUuid());
            }

            Map<Uuid, ArtifactBase> map = new HashMap<Uuid, ArtifactBase>(uuids.size());
            List<ArtifactBase> list = repositoryService.getArtifacts(uuids, null);
            for (ArtifactBase afBase : list) {
                // Null entries from the repository are skipped. Their uuids stay out of the map,
                // and those entries later take the "deleted" branch.
                if (afBase != null) {
                    map.put(afBase.get_uuid(), afBase);
                }
            }

            //set names to validation data objects
            for (T data : validationData) {
                // For example, if policy B is not found, every entry pointing at B gets the
                // localized policy_was_deleted name and an empty description. Entries pointing at
                // found policies get that artifact's name and description.
                if (map.containsKey(data.getTechnicalPolicyUuid())) {
                    data.setPolicyName(map.get(data.getTechnicalPolicyUuid()).getName());
                    data.setPolicyDescription(map.get(data.getTechnicalPolicyUuid()).getDescription());
                } else { //artifact was not found, set localized artifact deleted string
                    data.setPolicyName((new L10nLifecycle("policy_was_deleted")).toString());
                    data.setPolicyDescription("");
                }
            }

            return validationData;

        }
    }

    public boolean isValidationFailed(ValidationRuntimeData validation) {
        // Both checks throw an IllegalArgumentException with the given message, before the status
        // is converted to an enum.
        Validate.notNull(validation, "Validation must not be null.");
        Validate.notNull(validation.getLastValidationStatus(), "Validation status must not be null.");
        ResultCode validationStatus = validation.getLastValidationStatusAsEnum();
        // Only NOT_COMPLIANT and ERROR count as failed. Any other result code returns false.
        return validationStatus == ResultCode.NOT_COMPLIANT || validationStatus == ResultCode.ERROR;
    }
}
