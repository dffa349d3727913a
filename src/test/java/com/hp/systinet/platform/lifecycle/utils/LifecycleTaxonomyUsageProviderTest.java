/*
 * Tests that the taxonomy usage provider reports each stage and requirement category used by a
 * published governance process. Each report is one AffectedResult, built the way result() builds
 * it. The first test publishes a process with two stages and three requirements, logs in as carol
 * and queries one taxonomy at a time. The second test shows that a false second argument, or a
 * taxonomy no process uses, yields an empty set. STAGES, newProcess, publish and login are
 * inherited from GovernedTestSupport.
 */
package com.hp.systinet.platform.lifecycle.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernedTestSupport;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.systinet.platform.rest.resource.taxonomy.AffectedResult;
import com.systinet.platform.rest.resource.taxonomy.TaxonomyUsageProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Report which processes use a taxonomy, in their stages or requirements (job 42).
 */
public class LifecycleTaxonomyUsageProviderTest extends GovernedTestSupport {

    /**
     * Requirement categories come from two taxonomies so that each query can be checked to return
     * only its own taxonomy's categories.
     */
    private static final String CRITICALITY = "urn:lifecycle:taxonomies:criticality";
    private static final String ENVIRONMENTS = "urn:lifecycle:taxonomies:environments";

    @Autowired
    private TaxonomyUsageProvider usageProvider;

    /**
     * Builds the result expected for one category of the process; the link carries the process id,
     * so a process with id 7 gives ".../viewGovernanceProcess?processId=7".
     */
    private static AffectedResult result(GovernanceProcess p, Category c) {
        return new AffectedResult(p.getName(), "Governance Process",
                "/web/service-catalog/lc/designer/viewGovernanceProcess?processId=" + p.getId(), c.getName(), c.getVal(), true);
    }

    @Test
    public void stagesAndRequirementsOfProcessesAreReported() throws Exception {
        GovernanceProcess p = newProcess("Usage", "development", "testing");
        Category high = new Category(CRITICALITY, "High", "high");
        Category low = new Category(CRITICALITY, "Low", "low");
        p.getPositiveRequirements().add(high);
        p.getNegativeRequirements().add(low);
        p.getPositiveRequirements().add(new Category(ENVIRONMENTS, "Production", "production"));
        publish(p);

        login("carol");
        Set<AffectedResult> stages = new HashSet<AffectedResult>();
        // States are taken in the order given to newProcess, so index 0 is development and index 1
        // is testing.
        stages.add(result(p, p.getStates().get(0).getState()));
        stages.add(result(p, p.getStates().get(1).getState()));
        // containsAll rather than equality, so stage results that other published processes add do
        // not fail the check.
        assertTrue(usageProvider.searchTaxonomyUsages(STAGES, true).containsAll(stages));

        Set<AffectedResult> requirements = new HashSet<AffectedResult>();
        // Positive and negative requirements of the same taxonomy are both reported, and
        // assertEquals demands exactly these two.
        requirements.add(result(p, high));
        requirements.add(result(p, low));
        assertEquals(requirements, usageProvider.searchTaxonomyUsages(CRITICALITY, true));
        assertEquals(Collections.singleton(result(p, new Category(ENVIRONMENTS, "Production", "production"))),
                usageProvider.searchTaxonomyUsages(ENVIRONMENTS, true));
    }

    @Test
    public void nothingWithoutWritePermissionOrUse() throws Exception {
        publish(newProcess("Unused", "development"));
        login("alice");
        // Empty although the published process uses the development stage: the false argument
        // alone suppresses the results.
        assertTrue(usageProvider.searchTaxonomyUsages(STAGES, false).isEmpty());
        // This taxonomy is not a stage or requirement of any process published here, so nothing is
        // reported even with true.
        assertTrue(usageProvider.searchTaxonomyUsages("urn:lifecycle:taxonomies:documentTypes", true).isEmpty());
    }
}
