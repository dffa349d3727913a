/*
 * Extends ProcessApi with further process operations: audit events, applicability checks, history
 * record creation, stage copying, default process selection and default-rule checks, and state
 * navigation and structure validation.
 */
package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.audit.EventBaseDescriptor;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.domain.StateCopyStatus;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Date;
import java.util.List;

public interface ProcessPrivateApi extends ProcessApi {

    void fireSaveOrUpdateProcessEvent(GovernanceProcess process,
                                             EventBaseDescriptor edb,
                                             Enum event, EventResult result, String messageId);

    public boolean isProcessApplicableTo(GovernanceProcess process, ArtifactType artifactType);

    public boolean checkProcessApplicableForArtifact( ArtifactBase artifact, GovernanceProcess process, Category targetState);

     public GovernanceHistoryRecord createProcessHistoryRecord(GovernanceRecord record, Date started);

    public GovernanceHistoryRecord createProcessHistoryRecord(GovernanceHistoryRecord record, Date started);

    /**
     * Predicate that picks which state definition data a copyStage call copies and counts.
     */
    public static interface StateDefinitionDataResolver {
        public boolean isInstanceOf(StateDefinitionData stateDefinitionData);
    }

    /**
     * Copies source-stage data for artifactFrom into the destination stage and type combinations;
     * the returned status reflects how the matching destination count changed.
     */
    StateCopyStatus copyStage(
            GovernanceProcess process,
            Category stageFrom,
            ArtifactType artifactFrom,
            List<Category> destinationStages,
            List<ArtifactType> destinationArtifactTypes,
            List<StateDefinitionDataResolver> resolvers);

    /**
     * Uses a one-shot per-thread hint for this artifact when present, else the registered
     * selectors; may return null.
     */
    GovernanceProcess getDefaultProcessForArtifact(ArtifactBase artifact);

    /**
     * Throws when another default process already has the same primary type and requirements.
     */
    void checkDefaultGovernanceProcessRules(GovernanceProcess process);

    GovernanceState getActualGovernanceState(GovernanceRecord record);

    /**
     * True when nextState is among fromState's next states in the record's process.
     */
    boolean stateInNextStates(GovernanceRecord rootRecord, Category nextState, Category fromState);

    boolean stateInNextStates(GovernanceRecord rootRecord, Category nextState);

    GovernanceState getLastApprovedGovernanceState(GovernanceRecord record);

    GovernanceProcess findDefaultGovernanceProcessForArtifact(ArtifactBase artifact);

    /**
     * Finds all states affected by the given taxonomy.
     */
    List<GovernanceState> findAffectedStates(String taxonomyId);


    public List<GovernanceProcess> findAffectedProcessRequirements(String taxonomyId);

    /**
     * Do some higher level consistency checks with given process structure.
     * @param process
     */
    void validateProcessStructure(GovernanceProcess process);
}
