package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.userevent.UserEvent;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the tests of stage events, promotion mails and lifecycle user events: a published
 * process of business services (Development, then Testing at any time; web services join the
 * tree) and artifacts governed by it; mails go to a GreenMail server.
 */
public abstract class LifecycleEventsTestSupport extends LifecycleTestSupport {

    public static final Category DEVELOPMENT = stageCategory("Development");
    public static final Category TESTING = stageCategory("Testing");
    static final int SMTP_PORT = 3414;

    @Autowired
    protected ManageGovernanceApi manageGovernanceApi;
    @Autowired
    protected ManageApprovalApi manageApprovalApi;
    @Autowired
    protected ApprovalApi approvalApi;
    @Autowired
    protected VotingApi votingApi;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /** The SMTP server the mails of the test class go to. */
    protected static GreenMail mailServer;

    private static int processes;

    /** Starts a mail server of this test's own and points the context (loaded next) to it. */
    @BeforeClass
    public static void startMailServer() {
        System.setProperty("mail.smtp.port", String.valueOf(SMTP_PORT));
        mailServer = new GreenMail(new ServerSetup(SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
    }

    @AfterClass
    public static void stopMailServer() {
        mailServer.stop();
        System.clearProperty("mail.smtp.port");
    }

    /** A voter of the given kind (user: one vote; group or role: one vote of a member). */
    public static ApprovalStateDataRecord voter(ApprovalStateDataRecord voter, String name) {
        voter.setName(name);
        voter.setRequiredVotes(1);
        return voter;
    }

    /**
     * Publishes (as the administrator) a process of business services whose Development stage has
     * the voters and the further definitions.
     */
    protected GovernanceProcess publishProcess(List<ApprovalStateDataRecord> voters, StateDefinitionData... definitions) {
        GovernanceProcess process = new GovernanceProcess();
        process.setName("Process " + ++processes);
        process.setPrimaryArtifactType(new ArtifactType("businessServiceArtifact", null));
        process.getApplicableTo().add(new ArtifactType("webServiceArtifact", null));
        GovernanceState development = state(process, DEVELOPMENT);
        NextStage next = new NextStage();
        next.setCategory(TESTING);
        next.setTransition(NextStage.StageTransition.ANYTIME);
        development.getNextStatesDefinitions().add(next);
        state(process, TESTING);
        if (!voters.isEmpty()) {
            development.setVoters(new HashSet<ApprovalStateDataRecord>(voters));
        }
        development.getStateData().addAll(Arrays.asList(definitions));
        return publishAs("systinet:admin", process);
    }

    protected GovernanceProcess publishProcess(ApprovalStateDataRecord... voters) {
        return publishProcess(Arrays.asList(voters));
    }

    private static GovernanceState state(GovernanceProcess process, Category category) {
        GovernanceState state = new GovernanceState();
        state.setState(category);
        state.setProcess(process);
        process.getStates().add(state);
        return state;
    }

    /** Creates an artifact of the type as the current user, related to the targets by the relation. */
    protected ArtifactBase artifact(String type, String name, String relation, ArtifactBase... targets) {
        return newArtifact(type, name, relation, uuids(targets));
    }

    /** Creates a business service over new web services (as the current user) and governs it. */
    protected ArtifactBase governedService(GovernanceProcess process, String name, String... webServices) {
        ArtifactBase[] services = new ArtifactBase[webServices.length];
        for (int i = 0; i < webServices.length; i++) {
            services[i] = artifact("webServiceArtifact", webServices[i], null);
        }
        ArtifactBase service = artifact("businessServiceArtifact", name, "services", services);
        manageGovernanceApi.governArtifact(service.get_uuid(), process.getId());
        return service;
    }

    /** Votes as the user on the running promotion of the tree. */
    protected void vote(String user, ArtifactBase root, boolean yes, String comment) {
        login(user);
        try {
            Uuid promotion = record(root).getPromotionUuid();
            ApprovalData approval = votingApi.getApprovalData(root.get_uuid(), promotion).get(0);
            ApprovalResponse response = new ApprovalResponse();
            response.setUserName(user);
            response.setResponse(yes);
            response.setResponseDescription(comment);
            response.setProcessed(new Date());
            votingApi.vote(approval, response);
        } finally {
            logout();
        }
    }

    /** The stored user events of the class about the artifact, oldest first, with their recipients loaded. */
    protected <E extends UserEvent> List<E> userEvents(final Class<E> type, final ArtifactBase artifact) {
        return new TransactionTemplate(transactionManager).execute(new TransactionCallback<List<E>>() {
            @SuppressWarnings("unchecked")
            public List<E> doInTransaction(TransactionStatus status) {
                List<E> events = sessionFactory.getCurrentSession()
                        .createQuery("from " + type.getName() + " e where :uuid in elements(e.artifactUuids) order by e.id")
                        .setParameter("uuid", artifact.get_uuid().toString()).list();
                for (E event : events) {
                    Hibernate.initialize(event.getRecipients());
                    Hibernate.initialize(event.getArtifactUuids());
                }
                return events;
            }
        });
    }
}
