package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * Interface containing some of ManageGovernanceApi methods that are accessible only from governance implementation.
 * 
 */
public interface ManageGovernancePrivateApi extends ManageGovernanceApi {
	
	/**
	 * Removes governance data of the artifact: ungoverns it if it is governed, removes its runtime data
	 * and finally removes its governance record.
	 * @param artifactUuid uuid of artifact whose governance data are to be removed 
	 */
	void removeGovernanceData(Uuid artifactUuid);
	
	/**
	 * Does nothing if the artifact has no record or is not governed.
	 */
	void processUngovernArtifactOnDeletion(Uuid artifactUuid);

	/**
	 * Spreads governance from the first governed related record, then tries default governance.
	 */
	void handleArtifactUndelete(Uuid uuid);

    /**
     * Used as default governance.
     */
    public void defaultGovernance(Uuid artifactUuid);

    public void defaultGovernance(ArtifactBase artifact);

    /**
     * Ungoverns with subtree, then flags the remaining record as default governance.
     */
    public void defaultUngovernArtifactWithSubtree(Uuid artifactUuid);

    /**
     * Returns true if default governance isn't skipped for given artifact UUID.
     */
    boolean isAllowedDefaultGovernance(Uuid artifactUuid);

}
