/*
 * Tests how governed trees change as aggregation relations are added and removed: through
 * repository updates, setProperty, the legacy store's document and metadata updates, and a raw
 * legacy session event. A default process is published once, so a new business service is governed
 * as soon as it is created. Each test logs in as alice and checks parents, roots and governed
 * flags through the base class helpers.
 */
package com.hp.systinet.platform.lifecycle.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.systinet.platform.Meta;
import com.systinet.platform.Session;
import com.systinet.platform.handlers.Event;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 34: governed trees follow the aggregation relations as they are added and removed, through
 * UPDATE and SET_PROPERTY and through the legacy document and metadata updates.
 */
public class RelationListenersTest extends ListenerTestSupport {

    /**
     * Static, so the default process is published once per test class.
     */
    private static boolean published;

    @Before
    public void defaultProcess() {
        if (!published) {
            publishProcess("Tree", true, null);
            published = true;
        }
        login("alice");
    }

    private static ArtifactBase withoutRelations(ArtifactBase artifact, String property) {
        // An empty list drops every relation of that property; the same object is returned so
        // calls can be chained.
        artifact.setProperty(property, new ArrayList<Relation>());
        return artifact;
    }

    @Test
    public void addedAggregationGovernsTheTargetWithItsSubtree() {
        // bs is governed on its own; ws and ep stay ungoverned because no business service
        // aggregates them yet.
        ArtifactBase bs = create("businessServiceArtifact", "bs", null);
        ArtifactBase ep = create("endpointArtifact", "ep", null);
        ArtifactBase ws = create("webServiceArtifact", "ws", "endpoints", ep);
        assertFalse(governed(ws));

        ArtifactBase changed = load(bs);
        // The relation is added on a reloaded copy; storing it governs ws and, through ws, ep, and
        // both end up with bs as their root.
        changed.addRelation("services", ws.get_uuid());
        update(changed);

        assertEquals(bs.get_uuid(), parent(ws));
        assertEquals(bs.get_uuid(), record(ws).getRootArtifactUuid());
        assertEquals(ws.get_uuid(), parent(ep));
        assertEquals(bs.get_uuid(), record(ep).getRootArtifactUuid());
    }

    @Test
    public void removedAggregationUngovernsTheSubtreeThatCannotRejoin() {
        ArtifactBase ep = create("endpointArtifact", "ep", null);
        ArtifactBase ws = create("webServiceArtifact", "ws", "endpoints", ep);
        ArtifactBase bs = create("businessServiceArtifact", "bs", "services", ws);
        assertTrue(governed(ep));

        // bs keeps its governance, while ws and ep have no other governed source and lose theirs.
        update(withoutRelations(load(bs), "services"));

        assertTrue(governed(bs));
        assertFalse(governed(ws));
        assertFalse(governed(ep));
    }

    @Test
    public void removedAggregationRejoinsTheSubtreeUnderAnotherSource() {
        ArtifactBase ep = create("endpointArtifact", "ep", null);
        ArtifactBase ws1 = create("webServiceArtifact", "ws1", "endpoints", ep);
        ArtifactBase ws2 = create("webServiceArtifact", "ws2", "endpoints", ep);
        ArtifactBase bs = create("businessServiceArtifact", "bs", "services", ws1, ws2);
        // ep is aggregated by both web services but has a single parent, so the test finds which
        // one was chosen instead of assuming it.
        ArtifactBase first = parent(ep).equals(ws1.get_uuid()) ? ws1 : ws2;
        ArtifactBase other = first == ws1 ? ws2 : ws1;

        // setProperty, not a full update, clears the relations of the chosen parent; ep rejoins
        // under the other web service with bs still its root, and the cleared parent stays
        // governed under bs.
        repositoryService.setProperty(first.get_uuid(), "endpoints", new ArrayList<Relation>());

        assertEquals(other.get_uuid(), parent(ep));
        assertEquals(bs.get_uuid(), record(ep).getRootArtifactUuid());
        assertTrue(governed(first));
    }

    @Test
    public void legacyUpdatesGovernAddedAndUngovernRemovedTargets() throws Exception {
        ArtifactBase bs = create("businessServiceArtifact", "bs", null);
        ArtifactBase ws = create("webServiceArtifact", "ws", null);

        ArtifactBase added = load(bs);
        added.addRelation("services", ws.get_uuid());
        // A legacy document update adding the relation governs ws under bs.
        legacyStore.update(added, false, Event.Type.BEFORE_UPDATE_DOCUMENT, Event.Type.AFTER_UPDATE_DOCUMENT);
        assertEquals(bs.get_uuid(), parent(ws));

        // A legacy metadata update dropping the relation ungoverns ws but leaves bs governed.
        legacyStore.update(withoutRelations(load(bs), "services"), false, Event.Type.BEFORE_UPDATE_META,
                Event.Type.AFTER_UPDATE_META);
        assertFalse(governed(ws));
        assertTrue(governed(bs));
    }

    @Test
    public void legacyUpdateReplacingAGovernedTargetUngovernsItAndOneWithoutRelationsChangesNothing() throws Exception {
        ArtifactBase ws1 = create("webServiceArtifact", "ws1", null);
        ArtifactBase ws2 = create("webServiceArtifact", "ws2", null);
        ArtifactBase bs = create("businessServiceArtifact", "bs", "services", ws1);
        ArtifactBase replaced = withoutRelations(load(bs), "services");
        // One legacy update both removes ws1 and adds ws2, so one target is ungoverned and the
        // other governed.
        replaced.addRelation("services", ws2.get_uuid());
        legacyStore.update(replaced, false, Event.Type.BEFORE_UPDATE_DOCUMENT, Event.Type.AFTER_UPDATE_DOCUMENT);
        assertFalse(governed(ws1));
        assertEquals(bs.get_uuid(), parent(ws2));

        // A raw BEFORE_UPDATE_META event for bs that carries no relations leaves the tree as it
        // was, so ws2 keeps its parent.
        Session session = context.getBean(Session.class);
        session.fireEvent(new Event(Event.Type.BEFORE_UPDATE_META, session, bs.get_path(),
                new Meta(bs.get_uuid().toString(), bs.get_path(), null, false, null), false));
        assertEquals(bs.get_uuid(), parent(ws2));
    }

    @Test
    public void legacyAddGovernsTheNewDocumentThatAGovernedSourceNamesOnly() throws Exception {
        ArtifactBase bs = create("businessServiceArtifact", "bs", null);
        ArtifactBase ws = artifactRegistry.newArtifact("webServiceArtifact");
        // ws is new and not yet stored; adding it through the legacy store as a services target of
        // bs governs it under bs.
        legacyStore.add(ws, "services", load(bs));
        assertEquals(bs.get_uuid(), parent(ws));
        assertEquals(bs.get_uuid(), record(ws).getRootArtifactUuid());

        ArtifactBase ep = artifactRegistry.newArtifact("endpointArtifact");
        // The source web service is not governed, so the new endpoint it names stays ungoverned.
        legacyStore.add(ep, "endpoints", load(create("webServiceArtifact", "alone", null)));
        assertFalse(governed(ep));
    }
}
