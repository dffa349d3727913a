package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Governance history as of a time.
 */
public interface GovernanceSlicesApi {

    /**
     * For each artifact, its history record of the given entity (for example
     * "ApprovalHistoryRecord") valid at the time, or null.
     */
    public Map<Uuid, GovernanceHistoryRecord> getGovernanceHistoryRecords(List<Uuid> uuids, Date timeSlice,
            String recordEntity);

    /**
     * True if the artifact was governed at the time.
     */
    public boolean isGovernedInTime(Uuid uuid, Date timeSlice);
}
