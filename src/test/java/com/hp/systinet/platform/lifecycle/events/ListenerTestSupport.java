/*
 * Shared setup for the repository listener tests. It publishes a business service process that
 * also covers web services and endpoints, creates related artifacts through the base helpers,
 * reloads and updates them, and reads their governance records. A new legacy document store is
 * built from the application context before each test, so subclasses can drive legacy document and
 * metadata updates.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.impl.LegacyDocumentStore;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Base of the repository listener tests: processes for business services (and the web services and
 * endpoints they aggregate), artifacts related along aggregation relations, and the legacy store.
 */
public abstract class ListenerTestSupport extends LifecycleTestSupport {

    /**
     * Taxonomy of the criticality categories that can be passed as process requirements.
     */
    protected static final String CRITICALITY = "urn:lifecycle:taxonomies:criticality";

    @Autowired
    protected ApplicationContext context;
    @Autowired
    protected ArtifactRegistry artifactRegistry;
    @Autowired
    protected ManageGovernanceApi manageGovernanceApi;
    @Autowired
    protected ManageApprovalApi manageApprovalApi;

    /**
     * Rebuilt before each test by legacyStore().
     */
    protected LegacyDocumentStore legacyStore;

    @Before
    public void legacyStore() {
        legacyStore = new LegacyDocumentStore(context);
    }

    protected static Category stage(String name) {
        return stageCategory(name);
    }

    protected static Category criticality(String value) {
        // The value is passed as given and also lower-cased, so "High" supplies both "High" and
        // "high".
        return new Category(CRITICALITY, value, value.toLowerCase());
    }

    /**
     * Publishes (as carol) a process for business services with the stages Development and Testing;
     * a voter makes approvals of Development wait for his vote.
     */
    protected GovernanceProcess publishProcess(String name, boolean defaultProcess, String voter, Category... requirements) {
        GovernanceProcess process = new GovernanceProcess();
        process.setName(name);
        process.setPrimaryArtifactType(new ArtifactType("businessServiceArtifact", null));
        // Web services and endpoints are listed so they can join a business service tree.
        process.setApplicableTo(new HashSet<ArtifactType>(Arrays.asList(new ArtifactType("webServiceArtifact", null),
                new ArtifactType("endpointArtifact", null))));
        process.setDefaultProcess(defaultProcess);
        // Requirements go into a set, so duplicates collapse; with none given the set is empty.
        process.setPositiveRequirements(new HashSet<Category>(Arrays.asList(requirements)));
        GovernanceState development = new GovernanceState();
        development.setState(stage("Development"));
        NextStage next = new NextStage();
        next.setCategory(stage("Testing"));
        next.setTransition(NextStage.StageTransition.ANYTIME);
        // Testing may be chosen from Development at any time.
        development.getNextStatesDefinitions().add(next);
        GovernanceState testing = new GovernanceState();
        testing.setState(stage("Testing"));
        process.getStates().add(development);
        process.getStates().add(testing);
        login("carol");
        try {
            // Without a voter, Development has no voters and its approvals do not wait for anyone.
            if (voter != null) {
                ApprovalStateDataRecord record = new ApprovalStateDataRecordUser();
                record.setName(voter);
                development.setProcess(process);
                development.setVoters(Collections.singleton(record));
            }
            manageProcessApi.publishAndSaveProcess(process);
        } finally {
            // Logging out in finally keeps the next steps from running as carol even when
            // publishing fails; callers must log in again afterwards, as the subclasses do.
            logout();
        }
        return process;
    }

    /**
     * Creates an artifact of the type as the current user, with relations of the property to the targets.
     */
    protected ArtifactBase create(String type, String name, String relation, ArtifactBase... targets) {
        // The targets are passed to newArtifact as uuids, and the relation property links the new
        // artifact to them.
        return newArtifact(type, name, relation, uuids(targets));
    }

    /**
     * The stored artifact with all its parts.
     */
    protected ArtifactBase load(ArtifactBase artifact) {
        // Reloads by uuid, so callers get the stored state after listeners have run rather than
        // the object they hold.
        return repositoryService.getArtifact(artifact.get_uuid());
    }

    /**
     * Stores the artifact as a new revision.
     */
    protected void update(ArtifactBase artifact) {
        // Callers change a loaded copy and pass it here; storing it fires the update listeners
        // under test.
        repositoryService.updateArtifact(new UpdateCommand(artifact, false));
    }

    protected boolean governed(ArtifactBase artifact) {
        GovernanceRecord record = record(artifact);
        // A missing record counts as ungoverned, so this is safe to call on artifacts that were
        // never governed.
        return record != null && record.isGoverned();
    }

    protected Uuid parent(ArtifactBase artifact) {
        // Requires a governance record; record can return null, and for such an artifact this call
        // throws.
        return record(artifact).getParentArtifactUuid();
    }
}
