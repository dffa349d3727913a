/*
 * Runs a four-step governance scenario against the beans of a Spring context: publish a
 * three-stage process, create two related artifacts, request approval of the root artifact, then
 * vote on it. Each step runs inside a pushed security context of a named account through as, which
 * returns the step's result so later steps can use it. The root uuid from the creation step is
 * captured by every later step, and each of them reads that root's governance record. After each
 * of the last three steps, print lists the tree's stages and the approval outcome under a separate
 * account.
 */
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.platform.lifecycle.process.ResponsibilityApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.account.AccountService;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The example of the README. carol publishes the default process of business services (Development,
 * Testing, Production; bob approves Development, which then moves on to Testing); alice creates a
 * business service aggregating a web service, governed as one tree, and requests approval; bob votes yes.
 */
public class LifecycleExample {

    /**
     * Prefix of the lifecycle stage keys; each stage name is appended after a colon to form the
     * key passed to getLifecycleStage.
     */
    private static final String STAGES = "uddi:systinet.com:soa:model:taxonomies:lifecycleStages";

    /**
     * Service beans looked up once in the constructor; the three management APIs are passed to run
     * as arguments, since only run uses them.
     */
    private final AccountService accounts;
    private final RepositoryService repository;
    private final GovernanceApi governanceApi;
    private final ApprovalApi approvalApi;
    private final VotingApi votingApi;

    private LifecycleExample(ClassPathXmlApplicationContext context) {
        accounts = context.getBean(AccountService.class);
        repository = context.getBean(RepositoryService.class);
        governanceApi = context.getBean(GovernanceApi.class);
        approvalApi = context.getBean(ApprovalApi.class);
        votingApi = context.getBean(VotingApi.class);
    }

    public static void main(String[] args) throws Exception {
        // The bean definitions are read from a classpath resource, so the file must be on the
        // classpath when the program is started.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        try {
            new LifecycleExample(context).run(context.getBean(ManageProcessApi.class),
                    context.getBean(ResponsibilityApi.class), context.getBean(ManageApprovalApi.class));
        } finally {
            // Closing in finally releases the context's beans even when a step throws.
            context.close();
        }
    }

    private void run(final ManageProcessApi manageProcessApi, final ResponsibilityApi responsibilityApi,
            final ManageApprovalApi manageApprovalApi) throws Exception {
        // The callable's return value comes back out of as, so the published process is available
        // after the security context is popped.
        GovernanceProcess process = as("carol", new Callable<GovernanceProcess>() {
            public GovernanceProcess call() {
                GovernanceProcess p = new GovernanceProcess();
                p.setName("Service Lifecycle");
                p.setPrimaryArtifactType(new ArtifactType("businessServiceArtifact", null));
                p.getApplicableTo().add(new ArtifactType("webServiceArtifact", null));
                p.setDefaultProcess(Boolean.TRUE);
                // States are appended in list order, and each iteration after the first links the
                // previously added state to the new one. For example, on the "testing" pass the
                // list holds only development, so development gets a next stage of testing;
                // production is added last and gets no next stage.
                for (String name : Arrays.asList("development", "testing", "production")) {
                    GovernanceState state = new GovernanceState();
                    state.setState(governanceApi.getLifecycleStage(STAGES + ":" + name));
                    state.setProcess(p);
                    // Skipped on the first pass, when there is no earlier state to link from.
                    if (!p.getStates().isEmpty()) {
                        NextStage next = new NextStage();
                        next.setCategory(state.getState());
                        next.setTransition(NextStage.StageTransition.AFTER_APPROVAL);
                        p.getStates().get(p.getStates().size() - 1).getNextStatesDefinitions().add(next);
                    }
                    p.getStates().add(state);
                }
                // Index 0 is development and index 1 is testing, following the loop order above.
                GovernanceState development = p.getStates().get(0);
                development.setAutomaticPromotionNextState(p.getStates().get(1).getState());
                ApprovalStateDataRecord bob = new ApprovalStateDataRecordUser();
                bob.setName("bob");
                // Voters are set on the development state only; the set holds the single user
                // record built just above.
                responsibilityApi.setVoters(new HashSet<ApprovalStateDataRecord>(Collections.singleton(bob)),
                        development);
                // Published only after all states, transitions and voters are in place on the
                // object.
                manageProcessApi.publishAndSaveProcess(p);
                return p;
            }
        });
        System.out.println("carol published '" + process.getName() + "', the default process of business"
                + " services: Development (voter bob) -> Testing -> Production");

        // Final so the anonymous callables of the later steps can capture it.
        final Uuid root = as("alice", new Callable<Uuid>() {
            public Uuid call() {
                // The web service is created first, and its uuid is then placed in the business
                // service's "services" relation.
                ArtifactBase ws = ArtifactRegistry.getInstance().newArtifact("webServiceArtifact");
                ws.setName("Order Web Service");
                repository.createArtifact(ws);
                ArtifactBase bs = ArtifactRegistry.getInstance().newArtifact("businessServiceArtifact");
                bs.setName("Ordering");
                bs.addRelation("services", ws.get_uuid());
                // The uuid is read from the artifact returned by createArtifact, not from the
                // local object.
                return repository.createArtifact(bs).get_uuid();
            }
        });
        print("alice created 'Ordering', which aggregates 'Order Web Service'", root);

        as("alice", new Callable<Void>() {
            public Void call() {
                // The governance record is fetched inside the requesting user's context, just
                // before approval starts.
                manageApprovalApi.startApproval(governanceApi.getGovernanceRecord(root));
                return null;
            }
        });
        print("alice requested approval", root);

        as("bob", new Callable<Void>() {
            public Void call() {
                // Re-read in the voter's context so the promotion uuid is the one set when
                // approval was requested.
                GovernanceRecord record = governanceApi.getGovernanceRecord(root);
                ApprovalResponse yes = new ApprovalResponse();
                yes.setUserName("bob");
                yes.setResponse(Boolean.TRUE);
                yes.setResponseDescription("Looks good.");
                // Votes on the first approval entry; an empty list would throw
                // IndexOutOfBoundsException.
                votingApi.vote(votingApi.getApprovalData(root, record.getPromotionUuid()).get(0), yes);
                return null;
            }
        });
        print("bob voted yes", root);
    }

    /** Prints the stage and lifecycle status of each record of the tree, and the approval outcome. */
    private void print(String step, final Uuid root) throws Exception {
        System.out.println(step + ":");
        // Runs under a separate account from the step being reported, so the listing does not
        // depend on the step user's rights.
        as("systinet:admin", new Callable<Void>() {
            public Void call() {
                for (GovernanceRecord r : governanceApi.getGovernanceFlatForest(root)) {
                    // Pads the artifact name to 18 characters and the stage name to 12, both
                    // left-aligned, so the columns line up.
                    System.out.printf("  %-18s stage %-12s status %s%n",
                            repository.getArtifact(r.getArtifactUuid()).getName(), r.getState().getName(),
                            r.getLifecycleStatus());
                }
                GovernanceRecord record = governanceApi.getGovernanceRecord(root);
                ApprovalHistoryRecord last = approvalApi.getLastApprovalHistoryRecord(root);
                // Three cases: a promotion in progress shows its vote tally, a finished approval
                // shows its last history entry, and otherwise no approval is reported.
                if (record.getInTransition()) {
                    List<ApprovalData> approval = votingApi.getApprovalData(root, record.getPromotionUuid());
                    System.out.println("  approval: pending, " + votingApi.getVoteCount(approval) + " of "
                            + votingApi.getRequiredVotes(approval) + " votes");
                } else if (last != null) {
                    System.out.println("  approval: " + last.getStatus() + " (stage "
                            + last.getApprovedState().getName() + ", requested by " + last.getRequestedBy() + ")");
                } else {
                    System.out.println("  approval: none requested");
                }
                return null;
            }
        });
    }

    /** Runs the call as the given user. */
    private <T> T as(String user, Callable<T> call) throws Exception {
        // The pop in finally keeps pushes and pops balanced even when the call throws; the
        // exception still propagates to the caller.
        SecurityManagerImpl.instance().pushSecurityContext(accounts.createSecurityContext(user));
        try {
            return call.call();
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
    }
}
