/*
 * Tests the automatic-action registry from two sides. The listing API decides which actions are
 * offered for a stage and artifact type, given the ids already assigned. The management API adds
 * action definitions to a stage, lists them per artifact type and replaces them. Processes are
 * built with ManageProcessApiImplTest's static helpers, and saveAndReload persists them and reads
 * the Testing stage back, so assertions see whatever saving adds. One test registers an extra
 * action bean and replays a context refresh so the registry picks it up.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.service;

import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.process;
import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.stage;
import static com.hp.systinet.platform.lifecycle.process.ManageProcessApiImplTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.automaticaction.ArtifactTypeStagePair;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCode;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionManagementApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionWrapper;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadataSpringAbstract;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionPriority;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Job 6: offering automatic actions for a stage and attaching them to it.
 */
public class AutomaticActionRegistryImplTest extends LifecycleTestSupport {

    /**
     * Ids of the four built-in action metadata beans; with nothing assigned, these are what a
     * business service stage is offered.
     */
    private static final String ACL = "platform.lifecycle.automaticActionChangeAclMetadata";
    private static final String OWNER = "platform.lifecycle.automaticActionChangeOwnerMetadata";
    private static final String NOTIFICATION = "platform.lifecycle.automaticActionNotificationMetadata";
    private static final String REQUEST = "platform.lifecycle.automaticActionRequestApprovalMetadata";
    private static final ArtifactType SERVICE = type("businessServiceArtifact");
    /**
     * The test expects no definitions for this type unless one is added for it explicitly.
     */
    private static final ArtifactType WEB = type("webServiceArtifact");

    @Autowired
    private AutomaticActionListingApi listingApi;

    @Autowired
    private AutomaticActionDefinitionManagementApi managementApi;

    @Autowired
    private ManageProcessApi manageProcessApi;

    @Autowired
    private ProcessApi processApi;

    @Autowired
    private ConfigurableApplicationContext context;

    private static List<String> ids(Collection<AutomaticActionMetadata> actions) {
        List<String> ids = new ArrayList<String>();
        for (AutomaticActionMetadata action : actions) {
            ids.add(action.getId());
        }
        return ids;
    }

    /**
     * Sorted sets make the comparisons ignore both order and duplicates in what is offered.
     */
    private static Set<String> offered(List<AutomaticActionMetadata> actions) {
        return new TreeSet<String>(ids(actions));
    }

    private static Set<String> set(String... ids) {
        return new TreeSet<String>(Arrays.asList(ids));
    }

    /** Saves the process as the process administrator and returns the stored Testing stage. */
    private GovernanceState saveAndReload(GovernanceProcess p) {
        // Saving is done as the process administrator; logging out afterwards keeps the rest of
        // the test anonymous.
        login("carol");
        manageProcessApi.saveOrUpdateProcess(p);
        logout();
        // Reading the process back by id shows what saving added, such as the stage's change-ACL
        // action.
        return processApi.getProcess(p.getId()).getState(stage("Testing"));
    }

    private static GovernanceState testing() {
        // A fresh, unsaved two-stage process, so each test starts from a stage with no actions.
        return process("Actions", "businessServiceArtifact", "Development", "Testing").getState(stage("Testing"));
    }

    @Test
    public void actionsAttachedToStageAreSavedAndListedInRunOrder() {
        GovernanceState state = testing();
        assertEquals(set(ACL, OWNER, NOTIFICATION, REQUEST),
                offered(listingApi.listAutomaticActions(state.getState(), SERVICE, Collections.<String>emptyList())));

        // A null configuration takes each action's defaults: request-approval runs after a
        // successful promotion and carries promotion data, while notification runs on entering the
        // stage and does not.
        AutomaticActionDefinitionData request = managementApi.addAutomaticAction(REQUEST,
                Collections.singleton(SERVICE), null, state);
        AutomaticActionDefinitionData notification = managementApi.addAutomaticAction(NOTIFICATION,
                Collections.singleton(SERVICE), null, state);
        assertEquals(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED,
                request.getAutomaticActionConfiguration().getApplyWhen());
        assertTrue(request.isPromotionData());
        assertEquals(AutomaticActionEvent.ENTERING_STAGE,
                notification.getAutomaticActionConfiguration().getApplyWhen());
        assertFalse(notification.isPromotionData());

        GovernanceState stored = saveAndReload(state.getProcess());
        // saving gave the stage its change-ACL action; entering-stage actions run first, then by id
        assertEquals(Arrays.asList(ACL, NOTIFICATION, REQUEST),
                new ArrayList<String>(managementApi.listAutomaticActions(stored, SERVICE, false).keySet()));
        // Definitions were added only for the service type, so the web type has none.
        assertTrue(managementApi.listAutomaticActions(stored, WEB, false).isEmpty());
    }

    @Test
    public void offeredActionsFollowStagesMultiplicityAndExclusion() {
        // Test metadata that excludes notification, fits only the entering-stage event and fits
        // only web artifacts in the Testing stage.
        AutomaticActionMetadataSpringAbstract exclusive = new AutomaticActionMetadataSpringAbstract() {
            public Set<String> getMutuallyExclusiveActions() {
                return Collections.singleton(NOTIFICATION);
            }

            public Set<AutomaticActionEvent> getCompatibleEvents() {
                return Collections.singleton(AutomaticActionEvent.ENTERING_STAGE);
            }

            public Set<ArtifactTypeStagePair> getCompatibleStages() {
                return Collections.singleton(new ArtifactTypeStagePair(WEB, stage("Testing")));
            }

            public AutomaticActionCode getAutomaticAction() {
                return null;
            }
        };
        exclusive.setBeanName("test.exclusiveAction");
        // Multiple means the action may be assigned more than once, so it stays offered after
        // being assigned.
        exclusive.setMultiple(true);
        exclusive.setPriority(AutomaticActionPriority.HIGH_PRIORITY);
        // Registering the singleton alone is not enough; the replayed refresh event makes the
        // registry read the beans again and include it.
        context.getBeanFactory().registerSingleton("test.exclusiveAction", exclusive);
        ((AutomaticActionRegistryImpl) listingApi).onApplicationEvent(new ContextRefreshedEvent(context));

        List<String> none = Collections.emptyList();
        // The test action is missing for the service type in Testing and for the web type in
        // Development, because its only compatible pair is web in Testing.
        assertEquals(set(ACL, OWNER, NOTIFICATION, REQUEST), offered(listingApi.listAutomaticActions(stage("Testing"),
                SERVICE, none)));
        assertEquals(set(ACL, OWNER, NOTIFICATION, REQUEST),
                offered(listingApi.listAutomaticActions(stage("Development"), WEB, none)));
        assertEquals(set(ACL, OWNER, NOTIFICATION, REQUEST, "test.exclusiveAction"),
                offered(listingApi.listAutomaticActions(stage("Testing"), WEB, none)));
        // a single action is not offered twice, a multiple one is; an assigned action hides those it excludes
        assertEquals(set(ACL, NOTIFICATION, REQUEST, "test.exclusiveAction"),
                offered(listingApi.listAutomaticActions(stage("Testing"), WEB, Arrays.asList(OWNER, "unknown"))));
        // Assigning the test action hides notification, which it excludes, and keeps the test
        // action itself because it is multiple.
        assertEquals(set(ACL, OWNER, REQUEST, "test.exclusiveAction"),
                offered(listingApi.listAutomaticActions(stage("Testing"), WEB, Arrays.asList("test.exclusiveAction"))));

        // Sorting puts the high-priority test action first, ahead of the two built-in actions in
        // the given order.
        assertEquals(Arrays.asList("test.exclusiveAction", OWNER, NOTIFICATION),
                ids(listingApi.getSortedListAutomaticActionMetadata(Arrays.asList(NOTIFICATION, "test.exclusiveAction",
                        OWNER))));
        try {
            // One unknown id makes the whole call fail rather than being skipped, unlike in
            // listAutomaticActions above.
            listingApi.getSortedListAutomaticActionMetadata(Arrays.asList(OWNER, "unknown"));
            fail();
        } catch (LifecycleException e) {
            assertEquals("There is no automatic action unknown.", e.getMessage());
        }
    }

    @Test
    public void listingByTypeFollowsInheritanceWhenAsked() {
        GovernanceState state = testing();
        // A leaving-stage configuration, so this definition differs from the default one added
        // next.
        AutomaticActionConfiguration leaving = new AutomaticActionConfiguration();
        leaving.setApplyWhen(AutomaticActionEvent.LEAVING_STAGE);
        AutomaticActionDefinitionData forService = managementApi.addAutomaticAction(NOTIFICATION,
                Collections.singleton(SERVICE), leaving, state);
        AutomaticActionDefinitionData forAll = managementApi.addAutomaticAction(NOTIFICATION,
                Collections.singleton(type("businessArtifact")), null, state);

        Map<String, List<AutomaticActionDefinitionData>> inherited = managementApi.listAutomaticActions(state, SERVICE,
                true);
        assertEquals(Collections.singleton(NOTIFICATION), inherited.keySet());
        // With inheritance, both definitions come under one key, the broader type's first; without
        // it, only the service's own remains.
        assertEquals(Arrays.asList(forAll, forService), inherited.get(NOTIFICATION));
        assertEquals(Arrays.asList(forService), managementApi.listAutomaticActions(state, SERVICE,
                false).get(NOTIFICATION));
    }

    @Test
    public void saveOrUpdateMatchesDefinitionsByConfiguration() {
        GovernanceState state = testing();
        // Two definitions for the service type and one for the web type, so the replacement below
        // can be checked not to touch the web one.
        managementApi.addAutomaticAction(NOTIFICATION, Collections.singleton(SERVICE), null, state);
        managementApi.addAutomaticAction(REQUEST, Collections.singleton(SERVICE), null, state);
        managementApi.addAutomaticAction(NOTIFICATION, Collections.singleton(WEB), null, state);
        GovernanceState stored = saveAndReload(state.getProcess());

        List<AutomaticActionDefinitionWrapper> edited = new ArrayList<AutomaticActionDefinitionWrapper>();
        for (AutomaticActionDefinitionData data : managementApi.listAutomaticActions(stored, SERVICE,
                false).get(NOTIFICATION)) {
            // Edits each stored notification configuration and wraps it, so it can be matched to
            // its existing definition on save.
            data.getAutomaticActionConfiguration().getProperties().put("subject", "edited");
            edited.add(new AutomaticActionDefinitionWrapper(NOTIFICATION, data.getAutomaticActionConfiguration()));
        }
        // A new owner action with no configuration, which takes its defaults.
        edited.add(new AutomaticActionDefinitionWrapper(OWNER, null));
        // the change-ACL and request-approval actions are left out, so they go
        assertEquals(2, managementApi.saveOrUpdateAutomaticActions(edited, stored, SERVICE).size());
        // Only the ids in the submitted list remain for the service type.
        assertEquals(set(OWNER, NOTIFICATION), new TreeSet<String>(managementApi.listAutomaticActions(stored, SERVICE,
                false).keySet()));

        // saving gives the stage its change-ACL action back
        GovernanceState again = saveAndReload(stored.getProcess());
        Map<String, List<AutomaticActionDefinitionData>> forService = managementApi.listAutomaticActions(again,
                SERVICE, false);
        assertEquals(set(ACL, OWNER, NOTIFICATION), new TreeSet<String>(forService.keySet()));
        // The edited property survives the save, so the definition was updated rather than dropped
        // and re-added with defaults.
        assertEquals("edited",
                forService.get(NOTIFICATION).get(0).getAutomaticActionConfiguration().getProperties().get("subject"));
        // The web type's notification was outside the replaced list and is left as it was.
        assertEquals(1, managementApi.listAutomaticActions(again, WEB, false).get(NOTIFICATION).size());
    }
}
