/*
 * Tests the responsibility API, which stores a stage's owner, read-only and read-write principals,
 * voters and sharing event as entries in the stage's state data. Voters become approval data, and
 * access rights and sharing become change-ACL automatic actions. Most tests work on a fresh
 * in-memory Testing stage from testing() and read the values straight back. The first test saves
 * the process as carol and reads a reloaded copy, so the values are shown to survive persistence.
 */
package com.hp.systinet.platform.lifecycle.process;

import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.process;
import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl.ChangeAclConfiguration;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalWithActions;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 4: the owner, access rights, voters and sharing of a stage.
 */
public class ResponsibilityApiImplTest extends LifecycleTestSupport {

    @Autowired
    private ResponsibilityApi responsibilityApi;

    @Autowired
    private ManageProcessApi manageProcessApi;

    @Autowired
    private ProcessApi processApi;

    /**
     * Fills any voter record subtype (user, group or role) and returns it, so voters can be built
     * inline inside a set.
     */
    static ApprovalStateDataRecord voter(ApprovalStateDataRecord record, String name, Integer votes) {
        record.setName(name);
        record.setRequiredVotes(votes);
        return record;
    }

    private static Set<Principal> set(Principal... principals) {
        return new HashSet<Principal>(Arrays.asList(principals));
    }

    /**
     * Each call builds a new unsaved process, so tests never share a stage. The returned stage
     * still reaches its process through getProcess.
     */
    private static GovernanceState testing() {
        return process("Responsibilities", "businessServiceArtifact", "Development",
                "Testing").getState(stage("Testing"));
    }

    /** The change-ACL actions of the stage. */
    private static List<ChangeAclConfiguration> aclActions(GovernanceState state) {
        // Picks the automatic actions whose id names the change-ACL kind and wraps each
        // configuration, so tests can read the permission lists.
        List<ChangeAclConfiguration> result = new ArrayList<ChangeAclConfiguration>();
        for (StateDefinitionData data : state.getStateData()) {
            if (data instanceof AutomaticActionDefinitionData && "platform.lifecycle.automaticActionChangeAclMetadata"
                    .equals(((AutomaticActionDefinitionData) data).getAutomaticActionId())) {
                result.add(new ChangeAclConfiguration(((AutomaticActionDefinitionData) data).getAutomaticActionConfiguration()));
            }
        }
        return result;
    }

    @Test
    public void stageResponsibilitiesAreSavedWithTheProcess() {
        GovernanceState state = testing();
        responsibilityApi.setPrincipalOwner(Principal.getUserPrincipal("bob"), state);
        responsibilityApi.setPrincipalsWithReadOnlyAccess(set(Principal.getGroupPrincipal("developers")), state);
        responsibilityApi.setPrincipalsWithReadWriteAccess(set(Principal.getRolePrincipal("Provider")), state);
        responsibilityApi.setVoters(new HashSet<ApprovalStateDataRecord>(Arrays.asList(
                voter(new ApprovalStateDataRecordUser(), "carol", 1),
                voter(new ApprovalStateDataRecordRole(), "GovernanceProcessAdministrator", 2))), state);
        // ENTERING_STAGE is the sharing event. With it, the access rights, voters and sharing end
        // up in one action, as checked at the end.
        responsibilityApi.setShare(AutomaticActionEvent.ENTERING_STAGE, state);
        login("carol");
        // The process is saved through the stage's back-reference, while logged in as carol.
        manageProcessApi.saveOrUpdateProcess(state.getProcess());

        GovernanceState stored = processApi.getProcess(state.getProcess().getId()).getState(stage("Testing"));
        assertEquals(Principal.getUserPrincipal("bob"), responsibilityApi.getPrincipalOwner(stored));
        assertEquals(set(Principal.getGroupPrincipal("developers")),
                responsibilityApi.getPrincipalsWithReadOnlyAccess(stored));
        assertEquals(set(Principal.getRolePrincipal("Provider")),
                responsibilityApi.getPrincipalsWithReadWriteAccess(stored));
        assertEquals(AutomaticActionEvent.ENTERING_STAGE, responsibilityApi.getShare(stored));
        // Voter records from storage are new objects, so they are compared through their
        // principals.
        Set<Principal> voters = new HashSet<Principal>();
        for (ApprovalStateDataRecord voter : responsibilityApi.getVoters(stored)) {
            voters.add(voter.getPrincipal());
        }
        assertEquals(set(Principal.getUserPrincipal("carol"),
                Principal.getRolePrincipal("GovernanceProcessAdministrator")),
                voters);
        for (StateDefinitionData data : stored.getStateData()) {
            if (data instanceof ApprovalStateData) {
                // The required votes of carol (1) and the role (2) are summed into the approval
                // data: 1 + 2 = 3.
                assertEquals(Integer.valueOf(3), ((ApprovalStateData) data).getRequiredVotes());
            }
        }
        // one combined change-ACL action carries the access rights, the voters and the sharing
        assertEquals(1, aclActions(stored).size());
    }

    @Test
    public void votersGetReadAccessWithoutBecomingReaders() {
        GovernanceState state = testing();
        // Required votes are 2, none and 1, which gives 3 in total.
        responsibilityApi.setVoters(new HashSet<ApprovalStateDataRecord>(Arrays.asList(
                voter(new ApprovalStateDataRecordUser(), "dave", 2),
                voter(new ApprovalStateDataRecordGroup(), "developers", null),
                voter(new ApprovalStateDataRecordRole(), "Shared", 1))), state);

        // Voters do not show up as read-only principals.
        assertTrue(responsibilityApi.getPrincipalsWithReadOnlyAccess(state).isEmpty());
        ChangeAclConfiguration acl = aclActions(state).get(0);
        // Voter access goes only into the update list, never the replace list. Each entry grants
        // READ alone, and category:principal keys give three distinct readers.
        assertTrue(acl.getPermissionsToReplace().isEmpty());
        Set<String> readers = new HashSet<String>();
        for (PrincipalWithActions pwa : acl.getPermissionsToUpdate()) {
            assertEquals(Collections.singletonList(Action.READ), pwa.getActions());
            readers.add(pwa.getPrincipalCategory() + ":" + pwa.getPrincipal());
        }
        assertEquals(3, readers.size());
        // a voter without required votes counts none
        for (StateDefinitionData data : state.getStateData()) {
            if (data instanceof ApprovalStateData) {
                assertEquals(Integer.valueOf(3), ((ApprovalStateData) data).getRequiredVotes());
            }
        }

        // changing the readers keeps the voters' read access
        responsibilityApi.setPrincipalsWithReadOnlyAccess(set(Principal.getUserPrincipal("alice")), state);
        // The update list still holds exactly the three voter entries; alice is not added to it.
        assertEquals(3, aclActions(state).get(0).getPermissionsToUpdate().size());
        assertEquals(set(Principal.getUserPrincipal("alice")),
                responsibilityApi.getPrincipalsWithReadOnlyAccess(state));
    }

    @Test
    public void sharingFollowsTheChosenEvent() {
        GovernanceState state = testing();
        responsibilityApi.setPrincipalsWithReadWriteAccess(set(Principal.getRolePrincipal("Provider")), state);
        // With POST_PROMOTION_SUCCEEDED the stage holds two change-ACL actions, unlike the single
        // combined action seen with ENTERING_STAGE.
        responsibilityApi.setShare(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, state);
        assertEquals(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, responsibilityApi.getShare(state));
        assertEquals(2, aclActions(state).size());

        // rewriting the access rights keeps the sharing
        responsibilityApi.setPrincipalsWithReadWriteAccess(set(Principal.getUserPrincipal("bob")), state);
        assertEquals(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, responsibilityApi.getShare(state));
        assertEquals(set(Principal.getUserPrincipal("bob")), responsibilityApi.getPrincipalsWithReadWriteAccess(state));

        // Null clears the sharing. LEAVING_STAGE is rejected, and its exact message is checked.
        responsibilityApi.setShare(null, state);
        assertNull(responsibilityApi.getShare(state));
        try {
            responsibilityApi.setShare(AutomaticActionEvent.LEAVING_STAGE, state);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unsupported value for when (LEAVING_STAGE)", e.getMessage());
        }
    }

    @Test
    public void ownerIsReplacedOrCleared() {
        GovernanceState state = testing();
        responsibilityApi.setPrincipalOwner(Principal.getUserPrincipal("bob"), state);
        // The second owner replaces the first, so exactly one state-data entry remains.
        responsibilityApi.setPrincipalOwner(Principal.getGroupPrincipal("developers"), state);
        assertEquals(Principal.getGroupPrincipal("developers"), responsibilityApi.getPrincipalOwner(state));
        assertEquals(1, state.getStateData().size());

        // Clearing the owner removes its entry, leaving no state data at all.
        responsibilityApi.setPrincipalOwner(null, state);
        assertNull(responsibilityApi.getPrincipalOwner(state));
        assertTrue(state.getStateData().isEmpty());
    }

    @Test
    public void argumentsAreChecked() {
        // A null state and null voters are both rejected with IllegalArgumentException, and the
        // exact messages are checked.
        try {
            responsibilityApi.getPrincipalOwner(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unspecified governance state", e.getMessage());
        }
        try {
            responsibilityApi.setVoters(null, testing());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Voters must not be null", e.getMessage());
        }
    }
}
