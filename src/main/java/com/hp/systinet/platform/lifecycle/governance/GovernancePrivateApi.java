/*
 * Declares the governance operations that the lifecycle implementation uses on top of
 * GovernanceApi: creating, checking, replicating and removing runtime data for a GovernanceRecord,
 * governing and ungoverning artifacts internally, reading governance trees keyed by artifact UUID,
 * and lifecycle status lookups. ManageGovernanceApiImpl calls several of them in a fixed order,
 * for example canGovernArtifact, then createNewOrGetGovernanceRecord, then governInternal, and
 * removeRuntimeData before the record itself is deleted.
 */
package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Relation;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface containing governance methods that are accessible only from governance implementation.
 * 
 */
public interface GovernancePrivateApi extends GovernanceApi {

	boolean canCreateRuntimeData(GovernanceRecord record, StateDefinitionData stateDefinitionData);

	void updateRuntimeData(GovernanceRecord governance, Set<StateDefinitionData> resultStateData);

	void removeRuntimeData(GovernanceRecord governance);

	boolean wasGoverned(ArtifactBase artifact, List<GovernanceProcessHistoryRecord> processRecords, 
            List<ArtifactBase> artifactHistory);

	/**
	 * ManageGovernanceApiImpl calls this after cancelling a promotion on the root record, and in
	 * the public ungovern path only after checkGovernedAndNotInTransition has run.
	 */
	void ungovernArtifactInternal(Uuid uuid);

	void createRuntimeData(GovernanceRecord record);

	/**
	 * ManageGovernanceApiImpl calls this only when the record from createNewOrGetGovernanceRecord
	 * is not yet governed, passing the process's first state and the time governing began; the
	 * returned record is what governArtifact gives back.
	 */
	GovernanceRecord governInternal(ArtifactBase artifact, GovernanceProcess process, Category state,
	        GovernanceRecord currentRecord, Date governanceStarted);

	/**
	 * On undelete this receives one EventHandlerRelationHolder that links the first governed
	 * related artifact to the undeleted one.
	 */
	void governTransitivelyAlongRelations(List<Relation> relations);

	boolean needCreateRuntimeData(GovernanceRecord record);

	GovernanceRecord createNewOrGetGovernanceRecord(Uuid artifactUuid);

	boolean canGovernArtifact(ArtifactBase artifact, GovernanceProcess process);

	void checkGovernedAndNotInTransition(Uuid artifactUuid);

    /**
     * Returns map of the {@link GovernanceTreeRecord} mapped by the artifact UUIDs.
     * @param artifactUuids the uuids on which the trees stands
     * @return map of {@link GovernanceTreeRecord}
     */
	Map<Uuid, GovernanceTreeRecord> getGovernanceTreeRecords(Set<Uuid> artifactUuids);

	void ungovernArtifact(Uuid artifactUuid);

	List<GovernanceTreeRecord> getGovernanceTreeFlatForest(Uuid rootArtifactUuid);

    void resetManualTaskData(GovernanceRecord governance);

    List<Uuid> getArtifactsChildren(Uuid uuid);
    
    /**
     * Saves/Updates runtime data
     */
    public void replicateRuntimeData(GovernanceRecord record, GovernanceState currentState, Uuid oldPromotionUuid);

    @NotNull
    List<LifecycleStatus> getLifecycleArtifactStatus(@NotNull List<Uuid> artifactUuids);

    void setLifecycleArtifactStatusOnRevChanged(@NotNull Uuid artifactUuid);
}
