package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Reads governance processes and decides which process governs an artifact by default.
 */
public interface ProcessApi {

    /**
     * Presets the default process for the next default governance of the artifact on this thread.
     * A null artifact clears the preset; a null or unsuitable process id means no default process.
     */
    public void setDefaultProcessForArtifact(ArtifactBase artifact, Long processId);

    /**
     * Processes whose primary artifact type is the given type.
     */
    public Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(ArtifactType artifactType);

    /**
     * Processes whose primary artifact type is one of the given types.
     */
    public Set<GovernanceProcess> findGovernanceProcessForPrimaryArtifactTypes(Collection<ArtifactType> artifactTypes);

    /**
     * A page of the processes whose primary artifact type is the given type, filtered and ordered.
     */
    public PaginatedResult<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(
            ArtifactType primaryArtifactType, StringPropertyFilter filter, Order orderProperty,
            Pagination pagination);

    /**
     * The process the approval was made in.
     */
    public GovernanceProcess getAssociatedProcess(ApprovalHistoryRecord approvalHistoryRecord);

    /**
     * The process with the given id, or null.
     */
    public GovernanceProcess getProcess(Long processId);

    /**
     * The process with the given base uuid, or null.
     */
    public GovernanceProcess getProcess(Uuid processUuid);

    /**
     * The basic information (name, description, ...) of the process with the given base uuid.
     */
    public GovernanceProcess getProcessInfo(Uuid processUuid);

    /**
     * The basic information (name, description, ...) of the process with the given id.
     */
    public GovernanceProcess getProcessInfo(Long processId);

    /**
     * True if the process can govern artifacts of the artifact's type.
     */
    public boolean isProcessApplicableTo(GovernanceProcess process, ArtifactBase artifact);

    /**
     * True if some artifact is governed by the process.
     */
    public boolean isAssociated(Long processId);

    /**
     * A page of processes as maps of their displayed values.
     */
    public PaginatedResult<Map<String, Object>> findGovernanceProcesses(Pagination pagination, Order order,
            HibernateQueryFilter hibernateQueryFilter);
}
