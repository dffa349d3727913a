/*
 * Checks that new artifacts are governed by a default process chosen from their categories. Once
 * per run, setup publishes a plain default process and a second one limited to High criticality.
 * The tests create artifacts through the repository or fire the legacy add event, then read the
 * governance record. One test shows that marking an artifact to skip default governance keeps it
 * ungoverned until that mark is lifted.
 */
package com.hp.systinet.platform.lifecycle.events.defaultgovernance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.events.ListenerTestSupport;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.systinet.platform.handlers.Event;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 32: new artifacts are governed by their default process, through the repository's CREATE
 * events and through the legacy AFTER_ADD_DOCUMENT event.
 */
public class GovernNewArtifactTest extends ListenerTestSupport {

    /**
     * These fields also guard the one-time publishing; while plain is null, nothing has been
     * published yet.
     */
    private static GovernanceProcess plain;
    private static GovernanceProcess critical;

    @Before
    public void processes() {
        if (plain == null) {
            plain = publishProcess("Plain", true, null);
            critical = publishProcess("Critical", true, null, criticality("High"));
        }
        login("alice");
    }

    @Test
    public void newArtifactIsDefaultGovernedWithItsTree() {
        ArtifactBase ws = create("webServiceArtifact", "ws", null);
        // Creating bs after ws, with ws in its services relation, makes bs the root of the tree
        // and ws its child.
        ArtifactBase bs = create("businessServiceArtifact", "bs", "services", ws);

        GovernanceRecord root = record(bs);
        assertTrue(root.isGoverned());
        assertEquals(Boolean.TRUE, root.getDefaultGovernance());
        assertEquals(plain.getId(), root.getProcessId());
        assertEquals(stage("Development"), root.getState());
        assertTrue(governed(ws));
        assertEquals(bs.get_uuid(), parent(ws));
    }

    @Test
    public void defaultProcessIsChosenByTheCategoriesOfTheNewArtifact() {
        // Built by hand so that the criticality is set before creation; with High, the critical
        // process wins over the plain one.
        ArtifactBase bs = artifactRegistry.newArtifact("businessServiceArtifact");
        bs.setName("critical");
        bs.setProperty("criticality", criticality("High"));
        repositoryService.createArtifact(bs);

        assertEquals(critical.getId(), record(bs).getProcessId());
    }

    @Test
    public void skippedArtifactIsCreatedUngovernedAndTheLegacyAddGovernsItOnceAllowed() throws Exception {
        ArtifactBase bs = artifactRegistry.newArtifact("businessServiceArtifact");
        // The uuid is set before creation because skipDefaultGovernance needs it beforehand.
        bs.set_uuid(PropertiesUtil.newUuid());
        bs.setName("skipped");
        manageGovernanceApi.skipDefaultGovernance(bs.get_uuid());
        repositoryService.createArtifact(bs);
        assertNull(record(bs));

        // The legacy add event does not govern the artifact while it is still marked to skip;
        // after allowDefaultGovernance, the same event governs it with the plain process, since it
        // has no criticality.
        legacyStore.fire(Event.Type.AFTER_ADD_DOCUMENT, bs.get_uuid());
        assertNull(record(bs));

        manageGovernanceApi.allowDefaultGovernance(bs.get_uuid());
        legacyStore.fire(Event.Type.AFTER_ADD_DOCUMENT, bs.get_uuid());
        assertTrue(governed(bs));
        assertEquals(Boolean.TRUE, record(bs).getDefaultGovernance());
        assertEquals(plain.getId(), record(bs).getProcessId());
    }
}
