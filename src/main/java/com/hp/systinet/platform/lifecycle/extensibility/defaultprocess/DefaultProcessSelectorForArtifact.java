package com.hp.systinet.platform.lifecycle.extensibility.defaultprocess;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * A default process selector that looks at the artifact itself.
 */
public interface DefaultProcessSelectorForArtifact extends DefaultProcessSelectorBase {

    /**
     * The default process for the artifact, or null to leave the choice to the next selector.
     */
    public GovernanceProcess findDefaultGovernanceProcessForArtifact(ArtifactBase artifact);
}
