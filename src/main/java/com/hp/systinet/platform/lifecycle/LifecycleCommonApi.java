package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Lifecycle helpers shared by the lifecycle services and the repository event handlers.
 */
public interface LifecycleCommonApi {

    /**
     * True if the artifact is locked because its governance tree is in a promotion.
     */
    public boolean isArtifactLocked(Uuid artifactUuid);

    /**
     * Throws unless the caller can write the artifact or is a governance process administrator of
     * its domain.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException when
     *         he cannot
     */
    public void checkPermittedGovernanceOperationOnInstanceAndThrowEx(Uuid artifactUuid);

    /**
     * Reads the artifacts as administrator, in batches; missing ones are left out.
     */
    public Map<Uuid, ArtifactBase> getArtifactsAsAdmin(Collection<Uuid> uuids, ArtifactPartSelector partSelector);

    /**
     * Reads the artifacts' base data.
     */
    public Map<Uuid, ArtifactBase> getArtifactBase(Collection<Uuid> uuids);

    /**
     * The artifact's type.
     */
    public ArtifactType getArtifactType(Uuid artifactUuid);

    /**
     * For each artifact type, the taxonomies with predefined values its category properties use,
     * as pairs of taxonomy URI and property label.
     */
    public Map<ArtifactType, Set<Pair<String, String>>> getAllSupportedTaxonomies(Set<ArtifactType> artifactTypes);

    /**
     * Notifies the lifecycle event listeners of the event for each record of the tree with the
     * given root.
     */
    public void fireEvents(Uuid rootArtifactUuid, LifecycleEventType eventType);
}
