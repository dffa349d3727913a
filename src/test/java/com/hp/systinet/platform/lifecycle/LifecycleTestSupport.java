package com.hp.systinet.platform.lifecycle;

import java.util.concurrent.atomic.AtomicInteger;

import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ManageProcessApi;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.account.AccountService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Base of the tests: the application context of the start, on a fresh in-memory database for each
 * test class, and logins as the users of the accounts data.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
public abstract class LifecycleTestSupport {

    /** The key of the lifecycle stages taxonomy. */
    public static final String STAGES = "uddi:systinet.com:soa:model:taxonomies:lifecycleStages";

    private static final AtomicInteger DATABASES = new AtomicInteger();

    @Autowired
    protected AccountService accountService;
    @Autowired
    protected ManageProcessApi manageProcessApi;
    @Autowired
    protected GovernanceApi governanceApi;
    @Autowired
    protected RepositoryService repositoryService;

    private int pushed;

    /** Each test class gets its own database, created by the context it starts. */
    @BeforeClass
    public static void freshDatabase() {
        System.setProperty("jdbc.url", "jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
    }

    /** Acts as the given user (with his groups and roles) until the test ends or {@link #logout()}. */
    protected void login(String loginName) {
        SecurityManagerImpl.instance().pushSecurityContext(accountService.createSecurityContext(loginName));
        pushed++;
    }

    /** Acts as the administrator. */
    protected void loginAsAdmin() {
        login("systinet:admin");
    }

    /** Ends the last login. */
    protected void logout() {
        SecurityManagerImpl.instance().popSecurityContext();
        pushed--;
    }

    /** The stage of the given name built from the stages taxonomy (not read from the database). */
    public static Category stageCategory(String name) {
        return new Category(STAGES, name, STAGES + ":" + name.toLowerCase());
    }

    /** The stages of the given names, see {@link #stageCategory(String)}. */
    protected static Category[] stageCategories(String... names) {
        Category[] stages = new Category[names.length];
        for (int i = 0; i < names.length; i++) {
            stages[i] = stageCategory(names[i]);
        }
        return stages;
    }

    /** An unsaved process of the primary type whose stages each lead to the next by the transition. */
    protected static GovernanceProcess stagedProcess(String name, String primaryType,
            NextStage.StageTransition transition, Category... stages) {
        GovernanceProcess process = new GovernanceProcess();
        process.setName(name);
        process.setPrimaryArtifactType(new ArtifactType(primaryType, null));
        GovernanceState previous = null;
        for (Category stage : stages) {
            GovernanceState state = new GovernanceState();
            state.setState(stage);
            state.setProcess(process);
            if (previous != null) {
                NextStage next = new NextStage();
                next.setCategory(stage);
                next.setTransition(transition);
                previous.getNextStatesDefinitions().add(next);
            }
            process.getStates().add(state);
            previous = state;
        }
        return process;
    }

    /** Publishes the process as the process administrator carol. */
    protected GovernanceProcess publish(GovernanceProcess process) {
        return publishAs("carol", process);
    }

    /** Publishes (and saves) the process as the given user. */
    protected GovernanceProcess publishAs(String user, GovernanceProcess process) {
        login(user);
        try {
            manageProcessApi.publishAndSaveProcess(process);
        } finally {
            logout();
        }
        return process;
    }

    /** Creates, as the current user, an artifact of the type with the name, related to the targets. */
    protected ArtifactBase newArtifact(String type, String name, String relation, Uuid... targets) {
        ArtifactBase artifact = ArtifactRegistry.getInstance().newArtifact(type);
        artifact.setName(name);
        for (Uuid target : targets) {
            artifact.addRelation(relation, target);
        }
        return repositoryService.createArtifact(artifact);
    }

    /** The uuids of the artifacts. */
    protected static Uuid[] uuids(ArtifactBase... artifacts) {
        Uuid[] uuids = new Uuid[artifacts.length];
        for (int i = 0; i < artifacts.length; i++) {
            uuids[i] = artifacts[i].get_uuid();
        }
        return uuids;
    }

    /** The stored governance record of the artifact. */
    protected GovernanceRecord record(ArtifactBase artifact) {
        return governanceApi.getGovernanceRecord(artifact.get_uuid());
    }

    @After
    public void logoutAll() {
        while (pushed > 0) {
            logout();
        }
    }
}
