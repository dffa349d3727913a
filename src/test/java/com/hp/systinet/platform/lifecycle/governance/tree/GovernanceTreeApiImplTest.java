/*
 * Tests the governance tree API, which gives each governed artifact a tree record with its root,
 * parent and process, built along the artifact's relations (service to web services, web service
 * to endpoints). Joining hangs a separately governed subtree under a related member of another
 * tree. Splitting detaches a member as the root of a new tree under another process. Rejoining
 * re-hangs a member under another related source. listArtifactsForest and forestToList flatten a
 * tree from its root downwards, and hasTreeChangedSinceLastApprove notices member changes after an
 * approval. Refusals are checked by exception type and, where given, by localized message.
 */
package com.hp.systinet.platform.lifecycle.governance.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.governance.GovernanceTestBase;
import com.hp.systinet.platform.lifecycle.impl.EmptyArtifactTreeRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactTreeRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Joining, splitting and rejoining governance trees (job 12).
 */
public class GovernanceTreeApiImplTest extends GovernanceTestBase {

    @Autowired
    private GovernanceTreePrivateApi governanceTreeApi;

    /** A process for all business artifacts, so any of them may be the root of a tree. */
    private GovernanceProcess anyBusinessArtifact() {
        return process("businessArtifact");
    }

    @Test
    public void joinGovernanceTreeHangsTheSubtreeUnderItsRelatedMember() {
        GovernanceProcess process = anyBusinessArtifact();
        login("alice");
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase ws = webService(endpoint.get_uuid());
        // The web service is governed first, so it roots its own tree with the endpoint. The
        // service is then governed on its own, so two trees exist before the join, as the next
        // assertion confirms.
        govern(process, ws);
        ArtifactBase bs = service(ws.get_uuid());
        govern(process, bs);
        assertEquals(ws.get_uuid(), record(ws).getRootArtifactUuid());

        // The new parent comes first and the subtree root second. Afterwards every member of the
        // subtree, the endpoint two levels down included, names the service as its root.
        assertTrue(governanceTreeApi.joinGovernanceTree(bs.get_uuid(), ws.get_uuid()));

        assertEquals(bs.get_uuid(), record(ws).getRootArtifactUuid());
        assertEquals(bs.get_uuid(), record(endpoint).getRootArtifactUuid());
        assertEquals(bs.get_uuid(), record(ws).getParentArtifactUuid());
        assertEquals(Arrays.asList(bs.get_uuid(), ws.get_uuid(), endpoint.get_uuid()),
                governanceTreeApi.forestToList(governanceTreeApi.listArtifactsForest(bs.get_uuid())));
    }

    @Test
    public void joinRefusals() {
        // This process has a voter and is published, so a later startApproval leaves its artifact
        // in transition. The forServices process covers services and web services but not
        // endpoints.
        GovernanceProcess process = publish(withVoter(newProcess("businessArtifact")));
        GovernanceProcess forServices = process("businessServiceArtifact", "webServiceArtifact");
        GovernanceProcess forWebServices = process("webServiceArtifact", "endpointArtifact");
        login("alice");
        ArtifactBase bs = service();
        ArtifactBase ws = webService();
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase withEndpoint = webService(endpoint.get_uuid());
        ArtifactBase loose = service();
        govern(forWebServices, withEndpoint);
        govern(forServices, bs);
        govern(process, ws);

        // Joining an artifact to itself, or joining from an ungoverned artifact, fails with a
        // plain IllegalArgumentException whose message is not checked.
        expect(IllegalArgumentException.class, null, () -> governanceTreeApi.joinGovernanceTree(bs.get_uuid(), bs.get_uuid()));
        expect(IllegalArgumentException.class, null, () -> governanceTreeApi.joinGovernanceTree(loose.get_uuid(), bs.get_uuid()));
        // the endpoint of the subtree is of a type the parent's process does not govern
        assertFalse(governanceTreeApi.joinGovernanceTree(bs.get_uuid(), withEndpoint.get_uuid()));
        assertEquals(withEndpoint.get_uuid(), record(endpoint).getRootArtifactUuid());

        readOnlyFor("dave", ws.get_uuid());
        login("dave");
        // The user needs write access to the subtree's record. The message names the web service,
        // and logging out resets the user before the next checks.
        expect(LifecycleIllegalAccessException.class,
                new L10nLifecycle("cannot_write_governance_record").arg(ws.get_uuid()).getString(),
                () -> governanceTreeApi.joinGovernanceTree(bs.get_uuid(), ws.get_uuid()));
        logout();

        // While the web service is in transition the join is refused. An administrator then moves
        // the service to the testing stage, and the refusal names the differing state instead.
        startApproval(ws);
        expect(LifecycleIllegalArgumentException.class, new L10nLifecycle("cannot_join_tree_transition").getString(),
                () -> governanceTreeApi.joinGovernanceTree(bs.get_uuid(), ws.get_uuid()));
        loginAsAdmin();
        manageProcessApi.changeStageOrProcess(bs.get_uuid(), null, stage("testing"), false);
        expect(LifecycleIllegalArgumentException.class, new L10nLifecycle("cannot_join_tree_different_state").getString(),
                () -> governanceTreeApi.joinGovernanceTree(bs.get_uuid(), ws.get_uuid()));
    }

    @Test
    public void splitGovernanceTreeMakesTheMemberARoot() {
        GovernanceProcess process = anyBusinessArtifact();
        GovernanceProcess other = anyBusinessArtifact();
        login("alice");
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase ws = webService(endpoint.get_uuid());
        ArtifactBase bs = service(ws.get_uuid());
        // Governing the service alone puts the web service and the endpoint into the same tree
        // below it.
        govern(process, bs);

        // The arguments are the tree root, the record to detach and the process for the new tree.
        // The detached member takes the endpoint with it, and the old root is left alone in its
        // forest.
        assertTrue(governanceTreeApi.splitGovernanceTree(bs.get_uuid(), record(ws), other));

        assertTrue(record(ws).isRoot());
        assertNull(record(ws).getParentArtifactUuid());
        assertEquals(other.getId(), record(ws).getProcessId());
        assertEquals(ws.get_uuid(), record(endpoint).getRootArtifactUuid());
        assertEquals(ws.get_uuid(), record(endpoint).getParentArtifactUuid());
        assertEquals(process.getId(), record(bs).getProcessId());
        assertEquals(Arrays.asList(bs.get_uuid()),
                governanceTreeApi.forestToList(governanceTreeApi.listArtifactsForest(bs.get_uuid())));
    }

    @Test
    public void splitRefusals() {
        GovernanceProcess process = publish(withVoter(newProcess("businessArtifact")));
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        ArtifactBase elsewhere = service();
        govern(process, bs);
        govern(process, elsewhere);

        // Refusals cover: splitting the root itself, a record from a different tree, a member the
        // user cannot write, and a tree in transition. The final assertion shows the web service
        // still hangs under the service after all of them.
        expect(LifecycleIllegalArgumentException.class, new L10nLifecycle("cannot_split_tree_root").getString(),
                () -> governanceTreeApi.splitGovernanceTree(bs.get_uuid(), record(bs), process));
        expect(LifecycleIllegalArgumentException.class, new L10nLifecycle("not_governed_artifact_in_tree").getString(),
                () -> governanceTreeApi.splitGovernanceTree(bs.get_uuid(), record(elsewhere), process));
        readOnlyFor("dave", ws.get_uuid());
        login("dave");
        expect(LifecycleIllegalAccessException.class, null,
                () -> governanceTreeApi.splitGovernanceTree(bs.get_uuid(), record(ws), process));
        logout();
        startApproval(bs);
        expect(LifecycleIllegalArgumentException.class, new L10nLifecycle("cannot_split_intransition_tree").getString(),
                () -> governanceTreeApi.splitGovernanceTree(bs.get_uuid(), record(ws), process));
        assertEquals(bs.get_uuid(), record(ws).getParentArtifactUuid());
    }

    @Test
    public void rejoinHangsMembersUnderOtherSourcesOfTheSameTree() {
        // One process covers all three types, so a single govern puts the service, both web
        // services and the shared endpoint into one tree. The endpoint has two possible parents
        // but gets only one, so the test reads which one it got and derives the other.
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact", "endpointArtifact");
        login("alice");
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase ws1 = webService(endpoint.get_uuid());
        ArtifactBase ws2 = webService(endpoint.get_uuid());
        ArtifactBase bs = service(ws1.get_uuid(), ws2.get_uuid());
        govern(process, bs);
        Uuid parent = record(endpoint).getParentArtifactUuid();
        Uuid otherParent = parent.equals(ws1.get_uuid()) ? ws2.get_uuid() : ws1.get_uuid();

        // The set lists sources not to use as parents. With an empty set the endpoint keeps its
        // parent.
        assertTrue(governanceTreeApi.rejoinArtifactAlongRelations(endpoint.get_uuid(), Collections.<Uuid>emptySet()));
        assertEquals(parent, record(endpoint).getParentArtifactUuid());
        // With both web services excluded, no parent is left, so the endpoint comes back in the
        // returned set and its parent is unchanged.
        assertEquals(Collections.singleton(endpoint.get_uuid()), governanceTreeApi.rejoinSubtree(endpoint.get_uuid(),
                new HashSet<Uuid>(Arrays.asList(ws1.get_uuid(), ws2.get_uuid()))));
        assertEquals(parent, record(endpoint).getParentArtifactUuid());

        // Excluding only the current parent lets the endpoint move under the other web service,
        // and the returned set of members that could not be re-hung is empty.
        Set<Uuid> unhealed = governanceTreeApi.rejoinSubtree(endpoint.get_uuid(), Collections.singleton(parent));

        assertTrue(unhealed.isEmpty());
        assertEquals(otherParent, record(endpoint).getParentArtifactUuid());
    }

    @Test
    public void listArtifactsForestGivesTheTreeBelowTheArtifact() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact", "endpointArtifact");
        login("alice");
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase ws = webService(endpoint.get_uuid());
        ArtifactBase bs = service(ws.get_uuid());
        ArtifactBase alone = service();
        govern(process, bs);

        // Asked from the middle of the tree, the forest holds one record for the web service, with
        // tree level 1, and its flattened list covers only the web service and its endpoint.
        List<? extends ArtifactTreeRecord> forest = governanceTreeApi.listArtifactsForest(ws.get_uuid());
        assertEquals(1, forest.size());
        assertEquals(1, ((GovernanceTreeRecord) forest.get(0)).getTreeLevelNumber());
        assertEquals(Arrays.asList(ws.get_uuid(), endpoint.get_uuid()), governanceTreeApi.forestToList(forest));
        // For an ungoverned artifact the forest is not empty. It holds one EmptyArtifactTreeRecord
        // for that artifact.
        forest = governanceTreeApi.listArtifactsForest(alone.get_uuid());
        assertTrue(forest.get(0) instanceof EmptyArtifactTreeRecord);
        assertEquals(alone.get_uuid(), forest.get(0).getArtifactUuid());
    }

    @Test
    public void hasTreeChangedSinceLastApproveSeesNewRevisionsOfMembers() {
        // This process has no voter, so startApproval finishes at once: the record is not in
        // transition and the tree counts as unchanged.
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        govern(process, bs);
        startApproval(bs);
        assertFalse(record(bs).getInTransition());
        assertFalse(governanceTreeApi.hasTreeChangedSinceLastApprove(bs.get_uuid()));

        // Changing a property of a member, not of the root, is enough to mark the tree as changed.
        repositoryService.setProperty(ws.get_uuid(), "description", "changed");

        assertTrue(governanceTreeApi.hasTreeChangedSinceLastApprove(bs.get_uuid()));
    }
}
