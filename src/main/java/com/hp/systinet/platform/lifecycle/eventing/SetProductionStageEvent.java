/*
 * Keeps an artifact's productionStage property equal to its governance record's state whenever a
 * next stage is selected. onEvent pushes a security context, runs the update and pops the context
 * in a finally block, so the stack stays balanced even when the update throws. The update first
 * checks, through a per-type cache, whether the artifact type defines productionStage at all. It
 * then reads only that property and writes it back only when it differs from the record's state.
 */
package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sets the <code>productionStage</code> attribute of artifacts to the current
 * <em>state</em> of the assigned <em>governance stage</em>.
 */
@LifecycleEventListenerDescriptor(types = {LifecycleEventType.NEXT_STAGE_SELECTED})
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class SetProductionStageEvent implements LifecycleEventListener {
    private static final String PRODUCTION_STAGE = "productionStage";

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    @Qualifier("security.adminContext")
    private SecurityContext adminSecurityContext;

    @Autowired
    private ArtifactRegistry artifactRegistry;

    // Shared by all instances, this maps each artifact type to whether its descriptor defines
    // productionStage; entries are added on first lookup and never removed, so the registry is
    // queried once per type.
    private static final Map<ArtifactType, Boolean> artifactTypePropertyStage = new ConcurrentHashMap<ArtifactType, Boolean>();

    // Adds nothing to UpdateCommand beyond giving this listener's updates their own command type.
    public static class SetProductionStageCommand extends UpdateCommand {
        public SetProductionStageCommand(ArtifactBase artifact, boolean updateInPlace) {
            super(artifact, updateInPlace);
        }
    }

    // Passed unchanged into each SetProductionStageCommand; defaults to false.
    private boolean updateInPlace = false;

    public void setUpdateInPlace(boolean value) {
        this.updateInPlace = value;
    }

    public boolean getUpdateInPlace() {
        return this.updateInPlace;
    }

    @Override
    public void onEvent(LifecycleEventType eventType, GovernanceRecord governanceRecord) {
        Uuid artifactUuid = governanceRecord.getArtifactUuid();

        SecurityManagerImpl.instance().pushSecurityContext(selectSecurityContextForRepositoryCall(governanceRecord));
        try {
            updateArtifactProductionStage(governanceRecord, artifactUuid);
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
    }

    private SecurityContext selectSecurityContextForRepositoryCall(GovernanceRecord governanceRecord) {

        // Callers permitted a governance operation on this artifact keep their own context; all
        // others run the repository calls under the admin context.
        if (lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(governanceRecord.getArtifactUuid())) {
            return SecurityContext.current();
        } else {
            return adminSecurityContext;
        }

    }

    private void updateArtifactProductionStage(GovernanceRecord governanceRecord, Uuid artifactUuid) {

        ArtifactType artifactType = lifecycleCommonPrivateApi.getArtifactType(artifactUuid);
        ArtifactDescriptor descriptor;
        // Only set productionStage if the artifact supports it
        boolean hasProperty = true;
        if (artifactTypePropertyStage.containsKey(artifactType)) {
            hasProperty = artifactTypePropertyStage.get(artifactType);
        } else {
            descriptor = artifactRegistry.getArtifactDescriptor(artifactType.getId());
            hasProperty = descriptor.isPropertyDefined(PRODUCTION_STAGE);
            artifactTypePropertyStage.put(artifactType, hasProperty);
        }

        if (hasProperty) {

            // Only the productionStage part is loaded, which is all that the comparison and the
            // update need.
            ArtifactBase artifact = repositoryService.getArtifact(artifactUuid, new ArtifactPartSelector(PRODUCTION_STAGE));

            if (isProductionStageOutOfSync(governanceRecord, artifact)) {
                artifact.setProperty(PRODUCTION_STAGE, governanceRecord.getState());
                // Written only when out of sync, so repeated NEXT_STAGE_SELECTED events with an
                // unchanged state cause no repository update.
                repositoryService.updateArtifact(new SetProductionStageCommand(artifact, updateInPlace));
            }
        }

    }

    // True when exactly one of state and property is null, or when both are set and differ by
    // equals; for example, state B with property A gives true, while both null gives false.
    private boolean isProductionStageOutOfSync(GovernanceRecord governanceRecord, ArtifactBase artifact) {
        return governanceRecord.getState() != null && artifact.getProperty(PRODUCTION_STAGE) == null ||
                governanceRecord.getState() == null && artifact.getProperty(PRODUCTION_STAGE) != null ||
                artifact.getProperty(PRODUCTION_STAGE) != null && !artifact.getProperty(PRODUCTION_STAGE).equals(governanceRecord.getState());
    }
}
