package com.hp.systinet.platform.lifecycle.extensibility;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.extensibility.defaultprocess.DefaultProcessSelectorBase;
import com.hp.systinet.repository.structures.ArtifactType;

/**
 * A default process selector that looks only at the artifact's type.
 */
public interface DefaultProcessSelector extends DefaultProcessSelectorBase {

    /**
     * The default process for artifacts of the type, or null to leave the choice to the next
     * selector.
     */
    public GovernanceProcess findDefaultGovernanceProcessForPrimaryArtifact(ArtifactType artifactType);
}
