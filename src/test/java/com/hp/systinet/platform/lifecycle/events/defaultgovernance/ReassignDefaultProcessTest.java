/*
 * Checks that a change of categories re-picks the default process for artifacts whose governance
 * was neither approved nor chosen explicitly. Once per run, setup publishes two default processes,
 * one for High and one for Medium criticality. createService and withCriticality build or change
 * business services, and the tests change categories through update, setProperty, the category bag
 * and the legacy update pair. Each test then reads the record's process, its governed flag and its
 * default-governance flag.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.events.ListenerTestSupport;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.CategoryBag;
import com.systinet.platform.handlers.Event;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 33: a change of categories re-evaluates the default process of an artifact that has no
 * governance of its own choosing yet, through UPDATE and SET_PROPERTY and through the legacy
 * BEFORE/AFTER_UPDATE_DOCUMENT pair.
 */
public class ReassignDefaultProcessTest extends ListenerTestSupport {

    /**
     * Static fields double as the once-per-run publishing guard.
     */
    private static GovernanceProcess high;
    private static GovernanceProcess medium;

    @Before
    public void processes() {
        if (high == null) {
            high = publishProcess("High", true, null, criticality("High"));
            medium = publishProcess("Medium", true, null, criticality("Medium"));
        }
        login("alice");
    }

    /**
     * Sets the criticality and relations before creation so that default governance sees them.
     * With no criticality, neither process matches and no record is made.
     */
    private ArtifactBase createService(String name, String criticality, ArtifactBase... services) {
        ArtifactBase bs = artifactRegistry.newArtifact("businessServiceArtifact");
        bs.setName(name);
        if (criticality != null) {
            bs.setProperty("criticality", criticality(criticality));
        }
        for (ArtifactBase ws : services) {
            bs.addRelation("services", ws.get_uuid());
        }
        return repositoryService.createArtifact(bs);
    }

    /**
     * Returns an unsaved copy carrying the new criticality; the caller decides how to store it.
     */
    private ArtifactBase withCriticality(ArtifactBase artifact, String value) {
        ArtifactBase changed = load(artifact);
        changed.setProperty("criticality", criticality(value));
        return changed;
    }

    @Test
    public void changedCategoryRegovernsTheTreeWithTheNewDefaultProcess() {
        ArtifactBase ws = create("webServiceArtifact", "ws", null);
        ArtifactBase bs = createService("bs", "High", ws);
        assertEquals(high.getId(), record(bs).getProcessId());

        // Moving bs from High to Medium moves the whole tree: ws follows bs to the Medium process
        // and stays bs's child.
        update(withCriticality(bs, "Medium"));

        GovernanceRecord root = record(bs);
        assertTrue(root.isGoverned());
        assertEquals(medium.getId(), root.getProcessId());
        assertEquals(Boolean.TRUE, root.getDefaultGovernance());
        assertEquals(medium.getId(), record(ws).getProcessId());
        assertEquals(bs.get_uuid(), parent(ws));
    }

    @Test
    public void categoryWithoutDefaultProcessUngovernsUntilOneMatchesAgain() {
        ArtifactBase bs = createService("bs", "High");

        // Low matches neither process, so the record stays but reads as ungoverned while keeping
        // its default-governance flag; that flag lets the later change back to High govern it
        // again.
        repositoryService.setProperty(bs.get_uuid(), "criticality", criticality("Low"));
        assertFalse(record(bs).isGoverned());
        assertEquals(Boolean.TRUE, record(bs).getDefaultGovernance());

        repositoryService.setProperty(bs.get_uuid(), "criticality", criticality("High"));
        assertTrue(record(bs).isGoverned());
        assertEquals(high.getId(), record(bs).getProcessId());
    }

    @Test
    public void categoryBagChangeGovernsAnArtifactWithoutRecord() {
        ArtifactBase bs = createService("bs", null);
        assertNull(record(bs));

        // A category added through the category bag counts the same as the criticality property,
        // and it governs an artifact that had no record before.
        ArtifactBase changed = load(bs);
        CategoryBag bag = new CategoryBag();
        bag.getCategories().add(criticality("Medium"));
        changed.setProperty("categoryBag", bag);
        update(changed);

        assertEquals(medium.getId(), record(bs).getProcessId());
    }

    @Test
    public void approvedOrChosenGovernanceIsKept() {
        ArtifactBase approved = createService("approved", "High");
        // Once an approval has recorded a last approved stage, a change of category no longer
        // moves the artifact off the High process.
        manageApprovalApi.startApproval(record(approved));
        assertEquals(stage("Development"), record(approved).getLastApprovedState());
        update(withCriticality(approved, "Medium"));
        assertEquals(high.getId(), record(approved).getProcessId());

        ArtifactBase chosen = createService("chosen", null);
        // A process chosen through governArtifact is also kept when the category changes.
        manageGovernanceApi.governArtifact(chosen.get_uuid(), high.getId());
        update(withCriticality(chosen, "Medium"));
        assertEquals(high.getId(), record(chosen).getProcessId());
    }

    @Test
    public void legacyUpdateRegovernsWithTheNewDefaultProcess() throws Exception {
        ArtifactBase bs = createService("bs", "High");

        // With false as the flag, the legacy BEFORE/AFTER pair re-picks the process just as a
        // repository update does.
        legacyStore.update(withCriticality(bs, "Medium"), false, Event.Type.BEFORE_UPDATE_DOCUMENT,
                Event.Type.AFTER_UPDATE_DOCUMENT);

        assertEquals(medium.getId(), record(bs).getProcessId());
        assertEquals(Boolean.TRUE, record(bs).getDefaultGovernance());
    }
}
