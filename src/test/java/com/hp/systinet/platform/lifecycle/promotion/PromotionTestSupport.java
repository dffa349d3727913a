package com.hp.systinet.platform.lifecycle.promotion;

import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.platform.lifecycle.process.ResponsibilityApi;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Base of the promotion, voting, manual task and promotion info tests: a process of business
 * services (Development, Testing, Production), services governed by it, votes and lookups of the
 * user events and audit records the jobs leave.
 */
public abstract class PromotionTestSupport extends LifecycleTestSupport {

    public static final Category DEVELOPMENT = stageCategory("Development");
    public static final Category TESTING = stageCategory("Testing");
    public static final Category PRODUCTION = stageCategory("Production");
    public static final ArtifactType SERVICE = new ArtifactType("businessServiceArtifact", null);

    @Autowired
    protected ResponsibilityApi responsibilityApi;
    @Autowired
    protected ManageGovernanceApi manageGovernanceApi;
    @Autowired
    protected ManageApprovalApi manageApprovalApi;
    @Autowired
    protected ApprovalPrivateApi approvalApi;
    @Autowired
    protected VotingApi votingApi;
    @Autowired
    private SessionFactory sessionFactory;

    /** A voter of the given kind ("user", "group" or "role") needing the given votes. */
    public static ApprovalStateDataRecord voter(String kind, String name, int requiredVotes) {
        ApprovalStateDataRecord voter = "group".equals(kind) ? new ApprovalStateDataRecordGroup()
                : "role".equals(kind) ? new ApprovalStateDataRecordRole() : new ApprovalStateDataRecordUser();
        voter.setName(name);
        voter.setRequiredVotes(requiredVotes);
        return voter;
    }

    /**
     * An unsaved process of business services (with web services below them): Development (next:
     * Testing after approval, Production at any time) with the given voters, Testing (next:
     * Production after approval), Production.
     */
    protected GovernanceProcess newProcess(String name, ApprovalStateDataRecord... developmentVoters) {
        GovernanceProcess process = new GovernanceProcess();
        process.setName(name);
        process.setPrimaryArtifactType(SERVICE);
        process.getApplicableTo().add(new ArtifactType("webServiceArtifact", null));
        GovernanceState development = state(process, DEVELOPMENT);
        next(development, TESTING, NextStage.StageTransition.AFTER_APPROVAL);
        next(development, PRODUCTION, NextStage.StageTransition.ANYTIME);
        next(state(process, TESTING), PRODUCTION, NextStage.StageTransition.AFTER_APPROVAL);
        state(process, PRODUCTION);
        if (developmentVoters.length > 0) {
            responsibilityApi.setVoters(new HashSet<ApprovalStateDataRecord>(Arrays.asList(developmentVoters)),
                    development);
        }
        return process;
    }

    /** Publishes the process as the administrator. */
    protected GovernanceProcess publish(GovernanceProcess process) {
        return publishAs("systinet:admin", process);
    }

    /** A published {@link #newProcess(String, ApprovalStateDataRecord...)}. */
    protected GovernanceProcess publishProcess(String name, ApprovalStateDataRecord... developmentVoters) {
        return publish(newProcess(name, developmentVoters));
    }

    private static GovernanceState state(GovernanceProcess process, Category category) {
        GovernanceState state = new GovernanceState();
        state.setState(category);
        state.setProcess(process);
        process.getStates().add(state);
        return state;
    }

    private static void next(GovernanceState from, Category to, NextStage.StageTransition transition) {
        NextStage nextStage = new NextStage();
        nextStage.setCategory(to);
        nextStage.setTransition(transition);
        from.getNextStatesDefinitions().add(nextStage);
    }

    /** Creates a business service as the current user and governs it with the process. */
    protected GovernanceRecord governedService(String name, GovernanceProcess process) {
        return manageGovernanceApi.governArtifact(newArtifact("businessServiceArtifact", name, null).get_uuid(),
                process.getId());
    }

    /** As the user: governs a new service and requests its approval. */
    protected Uuid promotedService(String user, String name, GovernanceProcess process) {
        login(user);
        try {
            GovernanceRecord record = governedService(name, process);
            manageApprovalApi.startApproval(record);
            return record.getArtifactUuid();
        } finally {
            logout();
        }
    }

    /** The stored governance record of the artifact. */
    protected GovernanceRecord record(Uuid artifactUuid) {
        return governanceApi.getGovernanceRecord(artifactUuid);
    }

    /** The approval of the artifact's running promotion, or null. */
    protected ApprovalData approvalOf(Uuid artifactUuid) {
        List<ApprovalData> approvals = votingApi.getApprovalData(artifactUuid, record(artifactUuid).getPromotionUuid());
        return approvals.isEmpty() ? null : approvals.get(0);
    }

    /** A response given now. */
    public static ApprovalResponse response(String userName, boolean yes, String description) {
        ApprovalResponse response = new ApprovalResponse();
        response.setUserName(userName);
        response.setResponse(yes);
        response.setResponseDescription(description);
        response.setProcessed(new Date());
        return response;
    }

    /** Votes as the given user on the artifact's running promotion. */
    protected void vote(String userName, Uuid artifactUuid, boolean yes, String description) {
        ApprovalData approval = approvalOf(artifactUuid);
        login(userName);
        try {
            votingApi.vote(approval, response(userName, yes, description));
        } finally {
            logout();
        }
    }

    /** The type codes of the user events about the artifact, oldest first. */
    @SuppressWarnings("unchecked")
    protected List<String> userEvents(Uuid artifactUuid) {
        return new HibernateTemplate(sessionFactory).findByNamedParam("select e.eventTypeCode from "
                + "com.hp.systinet.userevent.UserEvent e where :uuid in elements(e.artifactUuids) order by e.id",
                "uuid", artifactUuid.toString());
    }

    /** The types of the audit records of the given result about the subject, oldest first. */
    protected List<String> audits(String subjectId, EventResult result) {
        return audits("eventType", subjectId, result);
    }

    /** The given column of the audit records of the given result about the subject, oldest first. */
    @SuppressWarnings("unchecked")
    protected List<String> audits(String column, String subjectId, EventResult result) {
        return new HibernateTemplate(sessionFactory).findByNamedParam("select e." + column + " from "
                + "com.hp.systinet.audit.Event e where e.subjectId = :subject and e.result = :result order by e.id",
                new String[] {"subject", "result"}, new Object[] {subjectId, result});
    }
}
