/*
 * Checks how a default process is chosen for an artifact. defaultProcess publishes default
 * processes for a primary type with required (positive) and excluded (negative) categories.
 * service creates business services with a criticality and a category bag. The first test traces
 * which of several competing processes wins, including after one is deprecated. The second test
 * checks that a process preset for one artifact is returned once and then the normal choice
 * resumes.
 */
package com.hp.systinet.platform.lifecycle.extensibility.defaultprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.governance.GovernanceTestBase;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.sdm.propertytypes.CategoryBag;
import com.hp.systinet.repository.sdm.propertytypes.CategoryGroup;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The choice of the default process of an artifact (job 9).
 */
public class AssignDefaultProcessByTypeAndTaxonomySelectorTest extends GovernanceTestBase {

    /**
     * Criticality categories; the environment categories below come from a second taxonomy, the
     * one whose parent-child links the first test relies on.
     */
    private static final Category HIGH = new Category("urn:lifecycle:taxonomies:criticality", "High", "high");
    private static final Category LOW = new Category("urn:lifecycle:taxonomies:criticality", "Low", "low");
    private static final String ENVIRONMENTS = "urn:lifecycle:taxonomies:environments";
    private static final Category PRODUCTION = new Category(ENVIRONMENTS, "Production", "production");
    private static final Category NON_PRODUCTION = new Category(ENVIRONMENTS, "Non-Production", "nonproduction");
    private static final Category DEVELOPMENT = new Category(ENVIRONMENTS, "Development", "development");

    @Autowired
    private ProcessPrivateApi processApi;

    /**
     * Every positive category must be present on the artifact; any negative one rules the process
     * out. The process is published before it is returned.
     */
    private GovernanceProcess defaultProcess(String primaryType, Category[] positive, Category... negative) {
        GovernanceProcess process = newProcess(primaryType);
        process.setDefaultProcess(Boolean.TRUE);
        for (Category category : positive) {
            process.getPositiveRequirements().add(category);
        }
        for (Category category : negative) {
            process.getNegativeRequirements().add(category);
        }
        return publish(process);
    }

    /** A business service of the criticality (or none) with the categories in its bag. */
    private ArtifactBase service(Category criticality, Category... bag) {
        // Creating the artifact also triggers default governance, which lets the first test
        // compare the recorded process with the computed one.
        ArtifactBase artifact = ArtifactRegistry.getInstance().newArtifact("businessServiceArtifact");
        artifact.setName("service");
        if (criticality != null) {
            artifact.setProperty("criticality", criticality);
        }
        CategoryBag categoryBag = new CategoryBag();
        for (Category category : bag) {
            categoryBag.getCategories().add(category);
        }
        artifact.setProperty("categoryBag", categoryBag);
        return repositoryService.createArtifact(artifact);
    }

    /**
     * Returns null when no default process applies, so asserts can compare ids directly.
     */
    private Long defaultProcessId(ArtifactBase artifact) {
        GovernanceProcess process = processApi.getDefaultProcessForArtifact(artifact);
        return process == null ? null : process.getId();
    }

    @Test
    public void theMostSpecificTypeThenTheMostRequirementsWin() {
        // Four candidates: "any" takes any business artifact, "high" needs HIGH,
        // "highNotInProduction" needs HIGH without PRODUCTION, and "nonProduction" needs
        // NON_PRODUCTION.
        GovernanceProcess any = defaultProcess("businessArtifact", new Category[0]);
        GovernanceProcess high = defaultProcess("businessServiceArtifact", new Category[] {HIGH});
        GovernanceProcess highNotInProduction = defaultProcess("businessServiceArtifact", new Category[] {HIGH}, PRODUCTION);
        GovernanceProcess nonProduction = defaultProcess("businessServiceArtifact", new Category[] {NON_PRODUCTION});
        login("alice");

        // A web service matches only the broad type, and a LOW service matches no business-service
        // process, so both fall back to "any". A HIGH service matches two processes, and the one
        // with two requirements beats the one with one. Adding PRODUCTION rules that one out,
        // leaving "high".
        assertEquals(any.getId(), defaultProcessId(webService()));
        assertEquals(any.getId(), defaultProcessId(service(LOW)));
        assertEquals(highNotInProduction.getId(), defaultProcessId(service(HIGH)));
        assertEquals(high.getId(), defaultProcessId(service(HIGH, PRODUCTION)));
        // a category matches the requirement of its taxonomy parent
        assertEquals(nonProduction.getId(), defaultProcessId(service(LOW, DEVELOPMENT)));
        assertEquals(high.getId(), record(service(HIGH, PRODUCTION)).getProcessId());
        // a category of a group in the bag counts too
        ArtifactBase grouped = service(HIGH);
        // The group is added only to the in-memory copy, so the choice is made from the object
        // passed in, not from the stored artifact.
        CategoryGroup group = new CategoryGroup();
        group.getCategories().add(PRODUCTION);
        grouped.getCategoryBag().getCategoryGroups().add(group);
        assertEquals(high.getId(), defaultProcessId(grouped));

        login("carol");
        // Once highNotInProduction is deprecated, it is no longer a candidate, and a plain HIGH
        // service falls back to "high".
        manageProcessApi.deprecateAndSaveProcess(highNotInProduction.getId());
        assertEquals(high.getId(), defaultProcessId(service(HIGH)));
    }

    @Test
    public void aPresetProcessIsUsedOnceForItsArtifact() {
        GovernanceProcess process = process("businessServiceArtifact");
        login("alice");
        ArtifactBase bs = service((Category) null);
        ArtifactBase ws = webService();
        // Records the normal choice before the preset, so the test can show that the choice
        // returns to it afterwards.
        Long selected = defaultProcessId(bs);

        // The preset is returned by the first lookup for bs only; the next lookup gives the
        // earlier choice again, and lookups for ws are unaffected.
        processApi.setDefaultProcessForArtifact(bs, process.getId());
        assertEquals(defaultProcessId(ws), defaultProcessId(ws));
        assertEquals(process.getId(), defaultProcessId(bs));
        assertEquals(selected, defaultProcessId(bs));
        // a process that cannot govern the artifact's type, or none, presets no default process
        processApi.setDefaultProcessForArtifact(ws, process.getId());
        assertNull(defaultProcessId(ws));
        processApi.setDefaultProcessForArtifact(bs, null);
        assertNull(defaultProcessId(bs));
    }
}
