/*
 * Tests the change-ACL automatic action by reading the ACL back through acl() as sorted text
 * entries. One test lets a published process apply its stage access settings when an artifact is
 * governed. The others call the registered action directly through change(), with property pairs
 * such as ACL_bob and a value like g-v-rw that Acl.parseAcl splits into owner, action and rights.
 * The restoration test then runs the leaving-stage event through the runner, so the stored
 * restoration is applied.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.service.AutomaticActionTestSupport;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ResponsibilityApi;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.role.Principal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Job 27: the change-ACL action sets the access rights of governed artifacts.
 */
public class AutomaticActionChangeAclTest extends AutomaticActionTestSupport {

    /**
     * The ACL a freshly governed artifact is expected to have. governed() asserts it, and the last
     * step of the update test returns to it.
     */
    private static final List<String> PROVIDER_RW = Arrays.asList("ROLE:Provider@defaultDomain[READ, WRITE]");

    @Autowired
    private ResponsibilityApi responsibilityApi;
    @Autowired
    private AutomaticActionRunner runner;

    /** Runs the change-ACL action on the event with the given properties, as the runner would. */
    private void change(final GovernanceRecord gr, final AutomaticActionEvent event, final String... properties) {
        // The action is invoked directly, without the runner, in an administrator transaction.
        // config() sets applyWhen to the same event that is passed in, so the two agree.
        asAdmin(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                registry.getAutomaticActionMetadata(CHANGE_ACL).getAutomaticAction().onEvent(event, config(event, properties), gr);
                return null;
            }
        });
    }

    /** A governed artifact whose first stage left it the default access (Provider read-write). */
    private GovernanceRecord governed(ArtifactBase a) {
        GovernanceRecord gr = govern("alice", a, publish(process("Default " + a.getName(), "Development", "Testing")));
        // Checking the starting ACL here means each later expectation reads as a change from this
        // known state.
        assertEquals(PROVIDER_RW, acl(a));
        return gr;
    }

    @Test
    public void enteringAStageGivesTheTreeTheStageAccess() {
        GovernanceProcess p = process("Access", "Development", "Testing");
        // Making the process applicable to the web service type lets the child reached through
        // services end with the same ACL as the root.
        p.getApplicableTo().add(new ArtifactType("webServiceArtifact", null));
        GovernanceState development = p.getStates().get(0);
        development.setPrincipalsWithReadWriteAccess(Collections.singleton(Principal.getUserPrincipal("bob")));
        development.setPrincipalsWithReadOnlyAccess(Collections.singleton(Principal.getUserPrincipal("dave")));
        // The share set for entering the stage is what adds the Shared read entry. The default
        // Provider entry is not expected after governing.
        responsibilityApi.setShare(AutomaticActionEvent.ENTERING_STAGE, development);
        publish(p);
        ArtifactBase child = artifact("alice", "webServiceArtifact", "W1");
        ArtifactBase root = artifact("alice", TYPE, "B1", "services", child);
        govern("alice", root, p);
        List<String> expected = Arrays.asList("ROLE:Shared@defaultDomain[READ]", "USER:bob[READ, WRITE]", "USER:dave[READ]");
        assertEquals(expected, acl(root));
        assertEquals(expected, acl(child));
    }

    @Test
    public void updateAddsRemoveTakesReplaceSetsAndClearEmpties() {
        ArtifactBase a = artifact("alice", "S1");
        GovernanceRecord gr = governed(a);
        // Action u adds rights: bob gets READ and the developers group gets WRITE, while Provider
        // keeps READ, WRITE.
        change(gr, AutomaticActionEvent.ENTERING_STAGE, "ACL_bob", "u-u-r", "ACL_developers", "g-u-w");
        assertEquals(Arrays.asList("GROUP:developers[WRITE]", "ROLE:Provider@defaultDomain[READ, WRITE]", "USER:bob[READ]"), acl(a));
        // Action r takes rights away. Provider READ, WRITE minus WRITE leaves READ, and bob READ
        // minus READ, WRITE leaves nothing, so bob's entry disappears.
        change(gr, AutomaticActionEvent.LEAVING_STAGE, "ACL_bob", "u-r-rw", "ACL_Provider", "r-r-w");
        assertEquals(Arrays.asList("GROUP:developers[WRITE]", "ROLE:Provider@defaultDomain[READ]"), acl(a));
        // With a replace (v) entry and isShared set, only Shared read, carol read-write and dave
        // read are expected. The developers and Provider entries are gone.
        change(gr, AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, "ACL_carol", "u-v-rw", "ACL_dave", "u-u-r", "isShared", "true");
        assertEquals(Arrays.asList("ROLE:Shared@defaultDomain[READ]", "USER:carol[READ, WRITE]", "USER:dave[READ]"), acl(a));
        // removeArtifactAcl empties the ACL, and the update then adds Provider read-write, which
        // gives exactly the default list.
        change(gr, AutomaticActionEvent.ENTERING_STAGE, "removeArtifactAcl", "true", "ACL_Provider", "r-u-rw");
        assertEquals(PROVIDER_RW, acl(a));
    }

    @Test
    public void aRestorationUndoesTheChangeWhenLeavingTheStage() {
        ArtifactBase a = artifact("alice", "S2");
        final GovernanceRecord gr = governed(a);
        // Giving Shared READ, WRITE first provides a state for the restoration to return to.
        change(gr, AutomaticActionEvent.ENTERING_STAGE, "ACL_Shared", "r-u-rw");
        // Shared loses WRITE and bob gains READ, WRITE. The flag also stores a runtime datum that
        // applies on leaving the stage.
        change(gr, AutomaticActionEvent.ENTERING_STAGE, "createLeavingStageRestoration", "true",
                "ACL_Shared", "r-r-w", "ACL_bob", "u-u-rw");
        assertEquals(Arrays.asList("ROLE:Provider@defaultDomain[READ, WRITE]", "ROLE:Shared@defaultDomain[READ]",
                "USER:bob[READ, WRITE]"), acl(a));
        List<AutomaticActionRuntimeData> data = runtimeData(a);
        // runtimeData() sorts by id, so the last element is taken as the datum created by the
        // latest change.
        AutomaticActionRuntimeData restoration = data.get(data.size() - 1);
        assertEquals(AutomaticActionEvent.LEAVING_STAGE, restoration.getAutomaticActionConfiguration().getApplyWhen());
        asAdmin(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                runner.execute(AutomaticActionEvent.LEAVING_STAGE, gr);
                return null;
            }
        });
        // The restoration gives Shared back its WRITE and removes bob, which is the state after
        // the first change.
        assertEquals(Arrays.asList("ROLE:Provider@defaultDomain[READ, WRITE]", "ROLE:Shared@defaultDomain[READ, WRITE]"), acl(a));
    }

    @Test
    public void malformedRightsAreRejected() {
        Acl acl = Acl.parseAcl("g-v-rw");
        assertEquals(Arrays.asList(Acl.Owner.GROUP, Acl.Action.REPLACE, Acl.Rights.READWRITE),
                Arrays.asList(acl.getOwner(), acl.getAction(), acl.getRights()));
        // Each string breaks one rule of a valid value: rights in the other order, an unknown
        // owner letter, an upper-case owner letter, empty rights, or nothing at all.
        for (String bad : new String[] {"g-v-wr", "x-u-r", "U-u-r", "u-u-", ""}) {
            try {
                new ChangeAclConfiguration(config(AutomaticActionEvent.ENTERING_STAGE, "ACL_bob", bad));
                // fail throws an AssertionError, which the IllegalArgumentException catch does not
                // catch, so an accepted string ends the test and names that string.
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
