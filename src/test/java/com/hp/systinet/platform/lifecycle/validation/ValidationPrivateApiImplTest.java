/*
 * Tests the validation data that ValidationPmApi returns to the policy manager and the failure
 * checks of ValidationPrivateApi. The @Before method builds the fixture only once and keeps it in
 * static fields. It creates a policy and a process whose development stage requires validation
 * against that policy for business and web service artifacts, then governs a service tree with it.
 * report() writes a result code into the root's runtime data. The tests then check which
 * validations count as failed, how policy names are filled in, and what lifecycle info tree
 * members report. Reported statuses stay stored, so later tests see the last one written.
 */
package com.hp.systinet.platform.lifecycle.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernedTestSupport;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.policy.client.model.ResultCode;

/**
 * Validation info for the policy manager (job 44): the first stage asks for a required validation of
 * a technical policy; the test plays the policy manager, which reads the validations and reports
 * results into the runtime data.
 */
public class ValidationPrivateApiImplTest extends GovernedTestSupport {

    @Autowired
    private ValidationPmApi pmApi;
    @Autowired
    private ValidationPrivateApi validationApi;
    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    /**
     * Static because JUnit creates a new test instance per test method; the fixture built by the
     * first test is reused by the rest.
     */
    private static Uuid policy, root, service;
    private static Category development;

    @Before
    public void governedTreeWithValidation() {
        // A non-null root means the fixture already exists; rebuilding it would add a second tree
        // and double the validations counted below.
        if (root != null) {
            return;
        }
        login("alice");
        policy = create("documentation", "Security Policy");
        logout();
        GovernanceProcess p = newProcess("Validated", "development", "testing");
        GovernanceState dev = p.getStates().get(0);
        ValidationDefinitionData validation = new ValidationDefinitionData();
        validation.setTechnicalPolicyUuid(policy);
        validation.setState(dev);
        // Both artifact types are listed, so each of the two tree members gets its own validation,
        // which is why getValidations returns 2.
        validation.getArtifactTypes().add(new ArtifactType("businessServiceArtifact", null));
        validation.getArtifactTypes().add(new ArtifactType("webServiceArtifact", null));
        dev.getStateData().add(validation);
        root = governedService("Validated", publish(p));
        development = dev.getState();
        login("alice");
        // The order of the flat forest is not relied on: index 1 is taken, and index 0 is used if
        // index 1 turns out to be the root. Either way service is the tree member that is not the
        // root.
        service = governanceApi.getGovernanceFlatForest(root).get(1).getArtifactUuid();
        if (service.equals(root)) {
            service = governanceApi.getGovernanceFlatForest(root).get(0).getArtifactUuid();
        }
        logout();
    }

    /** The policy manager reports a result of the root's validation. */
    private ValidationRuntimeData report(ResultCode result) {
        // get(0) takes the root's single validation for the development stage.
        ValidationRuntimeData data = governancePrivateApi.getRuntimeData(root, development, ValidationRuntimeData.class).get(0);
        // The status is stored as the enum's ordinal, i.e. its position in ResultCode.
        data.setLastValidationStatus(result.ordinal());
        governancePrivateApi.saveOrUpdateGovernanceData(data);
        return data;
    }

    @Test
    public void policyManagerReadsValidationsAndReportsFailures() {
        login("alice");
        List<Validation> all = pmApi.getValidations();
        assertEquals(2, all.size());
        for (Validation v : all) {
            assertEquals(root, v.getRootUuid());
            assertEquals(policy, v.getTechnicalPolicyUuid());
            assertTrue(v.isRequired());
        }
        // The filter takes uuid strings and returns only that artifact's validation; an empty
        // filter returns nothing rather than all.
        List<Validation> ofService = pmApi.getValidations(Arrays.asList(service.toString()));
        assertEquals(1, ofService.size());
        assertEquals(service, ofService.get(0).getArtifactUuid());
        assertTrue(pmApi.getValidations(Collections.<String>emptyList()).isEmpty());

        assertTrue(validationApi.getFailedValidations(root, development).isEmpty());
        report(ResultCode.NOT_COMPLIANT);
        List<ValidationRuntimeData> failed = validationApi.getFailedValidations(root, development);
        assertEquals(1, failed.size());
        assertTrue(validationApi.isValidationFailed(failed.get(0)));
        // resolvePolicyNames fills in names on the given list and returns that same list.
        assertSame(failed, validationApi.resolvePolicyNames(failed));
        assertEquals("Security Policy", failed.get(0).getPolicyName());
        // The service has its own runtime data, which the root's report leaves untouched.
        assertTrue(validationApi.getFailedValidations(service, development).isEmpty());
        // Reporting COMPLIANT afterwards clears the failure, so only the last reported status
        // counts.
        report(ResultCode.COMPLIANT);
        assertTrue(validationApi.getFailedValidations(root, development).isEmpty());
    }

    @Test
    public void lifecycleInfoOfTreeMembers() {
        login("alice");
        ArtifactLifecycleInfo info = pmApi.getArtifactLifecycleInfo(service.toString());
        assertTrue(info.isGoverned());
        assertFalse(info.isRootArtifact());
        assertEquals(root.toString(), info.getGovernanceTreeInfo().getRootArtifactUuid());
        // The root's tree info lists the service as its only sub-artifact.
        assertEquals(Arrays.asList(service.toString()), info.getGovernanceTreeInfo().getSubArtifactUuids());
        assertTrue(pmApi.getArtifactLifecycleInfo(root.toString()).isRootArtifact());

        // An artifact outside any governance tree is not governed and has no tree info at all.
        ArtifactLifecycleInfo free = pmApi.getArtifactLifecycleInfo(create("webServiceArtifact", "Free").toString());
        assertFalse(free.isGoverned());
        assertNull(free.getGovernanceTreeInfo());
    }

    @Test
    public void failureStatusesAndDeletedPolicies() {
        login("alice");
        // ERROR counts as a failure, NOT_APPLICABLE does not.
        assertTrue(validationApi.isValidationFailed(report(ResultCode.ERROR)));
        assertFalse(validationApi.isValidationFailed(report(ResultCode.NOT_APPLICABLE)));
        // New runtime data has no status yet and is rejected instead of being treated as passed.
        ValidationRuntimeData notRun = new ValidationRuntimeData();
        try {
            validationApi.isValidationFailed(notRun);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Validation status must not be null.", e.getMessage());
        }
        try {
            // The cast selects the Uuid overload; a null second argument is rejected with the
            // message below.
            validationApi.getFailedValidations(root, (Uuid) null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Promotion uuid must not be null.", e.getMessage());
        }

        List<ValidationDefinitionData> definitions = new ArrayList<ValidationDefinitionData>();
        ValidationDefinitionData definition = new ValidationDefinitionData();
        definition.setTechnicalPolicyUuid(create("documentation", "Old Policy"));
        definitions.add(definition);
        // Purging the policy before its name is resolved makes resolvePolicyNames fill in a
        // placeholder instead of failing.
        repositoryService.purgeArtifact(definition.getTechnicalPolicyUuid());
        validationApi.resolvePolicyNames(definitions);
        assertEquals("(deleted policy)", definition.getPolicyName());
    }
}
