package com.hp.systinet.platform.lifecycle.automaticaction.service;

import com.hp.systinet.audit.Event;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the automatic-action tests: a GreenMail SMTP server on a free port (set as mail.smtp.port
 * before the context starts), processes whose stages carry automatic actions, governed artifacts,
 * and reads of runtime data, ACLs and audits as the administrator.
 */
public abstract class AutomaticActionTestSupport extends LifecycleTestSupport {

    public static final String TYPE = "businessServiceArtifact";
    public static final String CHANGE_ACL = "platform.lifecycle.automaticActionChangeAclMetadata";
    public static final String CHANGE_OWNER = "platform.lifecycle.automaticActionChangeOwnerMetadata";
    public static final String NOTIFICATION = "platform.lifecycle.automaticActionNotificationMetadata";
    public static final String REQUEST_APPROVAL = "platform.lifecycle.automaticActionRequestApprovalMetadata";

    protected static GreenMail mail;

    @Autowired protected ManageGovernanceApi manageGovernanceApi;
    @Autowired protected AutomaticActionRegistryImpl registry;
    @Autowired protected ArtifactRegistry artifactRegistry;
    @Autowired protected LifecycleDao lifecycleDao;
    @Autowired protected SessionFactory sessionFactory;
    @Autowired protected PlatformTransactionManager transactionManager;

    /** Runs after the superclass's and before the context loads. */
    @BeforeClass
    public static void startMail() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        mail = new GreenMail(new ServerSetup(port, null, ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.setProperty("mail.smtp.port", String.valueOf(port));
    }

    @AfterClass
    public static void stopMail() {
        System.clearProperty("mail.smtp.port");
        mail.stop();
    }

    public static Category stage(String name) {
        return stageCategory(name);
    }

    /** An unsaved process for the test type; each stage may move to the next at any time. */
    public static GovernanceProcess process(String name, String... stages) {
        return processFor(TYPE, name, stages);
    }

    /** An unsaved process for the type; each stage may move to the next at any time. */
    public static GovernanceProcess processFor(String type, String name, String... stages) {
        return stagedProcess(name, type, NextStage.StageTransition.ANYTIME, stageCategories(stages));
    }

    /** A configuration applied on the event, with properties given as key, value, key, value... */
    public static AutomaticActionConfiguration config(AutomaticActionEvent when, String... properties) {
        AutomaticActionConfiguration c = new AutomaticActionConfiguration();
        c.setApplyWhen(when);
        for (int i = 0; i < properties.length; i += 2) {
            c.getProperties().put(properties[i], properties[i + 1]);
        }
        return c;
    }

    /** Adds the action, for the primary type, to the stage (by index) of the process. */
    protected void addAction(GovernanceProcess p, int stage, String actionId, AutomaticActionConfiguration c) {
        registry.addAutomaticAction(actionId, Collections.singleton(p.getPrimaryArtifactType()), c,
                p.getStates().get(stage));
    }

    /** A new artifact of the test type created by the given user. */
    protected ArtifactBase artifact(String user, String name) {
        return artifact(user, TYPE, name);
    }

    /** A new artifact of the type created by the given user, with relations given as name, target, ... */
    protected ArtifactBase artifact(String user, String type, String name, Object... relations) {
        login(user);
        try {
            ArtifactBase a = artifactRegistry.newArtifact(type);
            a.setName(name);
            for (int i = 0; i < relations.length; i += 2) {
                a.addRelation((String) relations[i], ((ArtifactBase) relations[i + 1]).get_uuid());
            }
            return repositoryService.createArtifact(a);
        } finally {
            logout();
        }
    }

    /** Governs the artifact with the process as the given user (its own transaction). */
    protected GovernanceRecord govern(String user, ArtifactBase a, GovernanceProcess p) {
        login(user);
        try {
            return manageGovernanceApi.governArtifact(a.get_uuid(), p.getId());
        } finally {
            logout();
        }
    }

    /** Runs the callback in a transaction as the administrator. */
    protected <T> T asAdmin(TransactionCallback<T> callback) {
        loginAsAdmin();
        try {
            return new TransactionTemplate(transactionManager).execute(callback);
        } finally {
            logout();
        }
    }

    /** The governance record of the artifact, read as the administrator (not by the governance API). */
    @Override
    protected GovernanceRecord record(final ArtifactBase a) {
        return asAdmin(new TransactionCallback<GovernanceRecord>() {
            public GovernanceRecord doInTransaction(TransactionStatus status) {
                return lifecycleDao.getGovernanceRecord(a.get_uuid());
            }
        });
    }

    /** The automatic-action runtime data of the artifact (of its stages and promotions) by id. */
    protected List<AutomaticActionRuntimeData> runtimeData(final ArtifactBase a) {
        return asAdmin(new TransactionCallback<List<AutomaticActionRuntimeData>>() {
            public List<AutomaticActionRuntimeData> doInTransaction(TransactionStatus status) {
                List<AutomaticActionRuntimeData> result = new ArrayList<AutomaticActionRuntimeData>();
                for (RuntimeData rd : lifecycleDao.getAllRuntimeData(a.get_uuid())) {
                    if (rd instanceof AutomaticActionRuntimeData) {
                        result.add((AutomaticActionRuntimeData) rd);
                    }
                }
                Collections.sort(result, new Comparator<RuntimeData>() {
                    public int compare(RuntimeData o1, RuntimeData o2) {
                        return o1.getId().compareTo(o2.getId());
                    }
                });
                return result;
            }
        });
    }

    /** The execution status of each runtime datum of the action, in creation order. */
    protected List<AutomaticActionRuntimeData.ExecutionStatus> statuses(ArtifactBase a, String actionId) {
        List<AutomaticActionRuntimeData.ExecutionStatus> result = new ArrayList<AutomaticActionRuntimeData.ExecutionStatus>();
        for (AutomaticActionRuntimeData rd : runtimeData(a)) {
            if (actionId.equals(rd.getAutomaticActionId())) {
                result.add(rd.getExecutionStatus());
            }
        }
        return result;
    }

    /** The artifact's ACL as text entries such as "USER:bob[READ, WRITE]", read as the administrator. */
    protected List<String> acl(ArtifactBase a) {
        loginAsAdmin();
        try {
            List<String> result = new ArrayList<String>();
            for (Object entry : repositoryService.getAcl(a.get_uuid())) {
                result.add(entry.toString());
            }
            Collections.sort(result);
            return result;
        } finally {
            logout();
        }
    }

    /** The audit records of the automatic actions of the process, in order: "RESULT message". */
    protected List<String> actionAudits(final GovernanceProcess p) {
        return asAdmin(new TransactionCallback<List<String>>() {
            public List<String> doInTransaction(TransactionStatus status) {
                List<String> result = new ArrayList<String>();
                for (Object e : sessionFactory.getCurrentSession().createQuery("from " + Event.class.getName()
                        + " e where e.category = 'lifecycle.action' and e.subjectId = :process order by e.id")
                        .setParameter("process", p.getBaseUuid().toString()).list()) {
                    result.add(((Event) e).getResult() + " " + ((Event) e).getMessage());
                }
                return result;
            }
        });
    }
}
