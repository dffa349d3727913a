/*
 * Resolves, for a notification about an artifact, the other artifacts in that artifact's
 * governance tree, loaded as administrator and without relations. accept limits the resolver to
 * artifacts the lifecycle API reports as governed.
 */
package com.hp.systinet.platform.lifecycle.pushnotification;

import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.pushnotification.api.resolver.related.AbstractRelatedDataResolver;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class GovernanceTreeRelatedDataResolver extends AbstractRelatedDataResolver<ArtifactBase> {
	@Autowired
	private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;
	@Autowired
	private GovernancePrivateApi governanceApi;

	@Override
	public Collection<ArtifactBase> resolveRelatedData(MessageContext messageContext) {
		ArtifactBase rootArtifact = (ArtifactBase) messageContext.getDataObject();
		// Throws IllegalArgumentException when the message has no data object; a data object of
		// another type already fails with ClassCastException at the cast.
		Validate.notNull(rootArtifact);
		Set<Uuid> governedUuids = governanceApi.getArtifactUuidsForTree(rootArtifact.get_uuid());
		// Drops the root so only the other tree members are returned; this changes the set from
		// getArtifactUuidsForTree in place, so that set must be modifiable.
		governedUuids.remove(rootArtifact.get_uuid());
		// Only the map's values are kept, so their order is whatever the returned map gives.
		return lifecycleCommonPrivateApi.getArtifactsAsAdmin(governedUuids, ArtifactPartSelector.NO_RELATIONS).values();
	}

	public boolean accept(ArtifactBase artifactBase) {
		return lifecycleCommonPrivateApi.isArtifactGoverned(artifactBase.get_uuid());
	}
}
