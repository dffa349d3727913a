package com.hp.systinet.platform.lifecycle.governance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceResult;
import com.hp.systinet.platform.lifecycle.GovernanceResult.ResultCode;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Builders shared by the governance tests: published processes, related artifacts, restricted
 * access and the audit records of an artifact.
 */
public abstract class GovernanceTestBase extends LifecycleTestSupport {

    private static int processes;

    @Autowired
    protected GovernancePrivateApi governanceApi;

    @Autowired
    protected ManageGovernancePrivateApi manageGovernanceApi;

    @Autowired
    protected ManageApprovalApi manageApprovalApi;

    @Autowired
    private SessionFactory sessionFactory;

    /** The stage of the given lower-case name, e.g. "testing". */
    protected Category stage(String name) {
        return governanceApi.getLifecycleStage(STAGES + ":" + name);
    }

    /**
     * An unsaved process of the primary type for the applicable types, with the stages development,
     * testing and production, each leading to the next at any time.
     */
    protected GovernanceProcess newProcess(String primaryType, String... applicableTypes) {
        GovernanceProcess process = stagedProcess("process " + (++processes), primaryType,
                NextStage.StageTransition.ANYTIME, stage("development"), stage("testing"), stage("production"));
        for (String type : applicableTypes) {
            process.getApplicableTo().add(new ArtifactType(type, null));
        }
        return process;
    }

    /** A published process, see {@link #newProcess(String, String...)}. */
    protected GovernanceProcess process(String primaryType, String... applicableTypes) {
        return publish(newProcess(primaryType, applicableTypes));
    }

    /** Governs each artifact with the process. */
    protected void govern(GovernanceProcess process, ArtifactBase... artifacts) {
        for (ArtifactBase artifact : artifacts) {
            manageGovernanceApi.governArtifact(artifact.get_uuid(), process.getId());
        }
    }

    /** Makes bob the voter of every stage, so an approval waits for his vote. */
    protected GovernanceProcess withVoter(GovernanceProcess process) {
        ApprovalStateDataRecordUser bob = new ApprovalStateDataRecordUser();
        bob.setName("bob");
        for (GovernanceState state : process.getStates()) {
            state.setVoters(Collections.<ApprovalStateDataRecord>singleton(bob));
        }
        return process;
    }

    /** Requests approval of each artifact's tree. */
    protected void startApproval(ArtifactBase... roots) {
        for (ArtifactBase root : roots) {
            manageApprovalApi.startApproval(record(root));
        }
    }

    /** Creates, as the current user, an artifact of the type related to the targets. */
    protected ArtifactBase artifact(String type, String relation, Uuid... targets) {
        return newArtifact(type, type + " " + System.nanoTime(), relation, targets);
    }

    /** A business service aggregating the web services. */
    protected ArtifactBase service(Uuid... webServices) {
        return artifact("businessServiceArtifact", "services", webServices);
    }

    /** A web service aggregating the endpoints. */
    protected ArtifactBase webService(Uuid... endpoints) {
        return artifact("webServiceArtifact", "endpoints", endpoints);
    }

    /** As the administrator, leaves the user nothing but read access to the artifact. */
    protected void readOnlyFor(String user, Uuid uuid) {
        loginAsAdmin();
        try {
            repositoryService.updateAcl(Collections.singletonList(uuid), Collections.singletonList(
                    new PrincipalWithActions(user, PrincipalCategory.USER, Collections.singletonList(Action.READ))));
        } finally {
            logout();
        }
    }

    /** The audit records of the event type and result about the subject. */
    @SuppressWarnings("unchecked")
    protected List<Event> audits(Object subject, String eventType, EventResult result) {
        return new HibernateTemplate(sessionFactory).find(
                "from com.hp.systinet.audit.Event where subjectId = ? and eventType = ? and result = ?",
                subject.toString(), eventType, result);
    }

    /** The result codes, in order. */
    protected static List<ResultCode> codes(List<GovernanceResult> results) {
        List<ResultCode> codes = new ArrayList<ResultCode>();
        for (GovernanceResult result : results) {
            codes.add(result.getResultCode());
        }
        return codes;
    }

    /** Runs the call and checks that it throws the type with the message. */
    protected static void expect(Class<? extends Throwable> type, String message, Runnable call) {
        try {
            call.run();
        } catch (Throwable e) {
            if (!type.isInstance(e)) {
                throw new AssertionError("Expected " + type.getName() + " but got " + e, e);
            }
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
            return;
        }
        fail("Expected " + type.getName());
    }
}
